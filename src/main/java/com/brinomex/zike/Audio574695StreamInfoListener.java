/*
 * Fetch listener for one AudioItem's stream metadata on Audio574695. A result goes to
 * showStreamTrackInfo. Errors with code -3 or -1 store their message in lastBadHtml, and other
 * codes are ignored.
 */
package com.brinomex.zike;

final class Audio574695StreamInfoListener
  implements Fetcher.FetchListener
{

    Audio574695StreamInfoListener(Audio574695 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onFetched(ShoutcastInfo info) {
        Audio574695.showStreamTrackInfo(activity, this.item, info);
	}

    @Override
	public final void onError(String html, int errorCode) {
		if (errorCode != -3 && errorCode != -1)
        return;
        activity.lastBadHtml = html;
	}

	final
	Audio574695 activity;

	final
	AudioItem item;

}
