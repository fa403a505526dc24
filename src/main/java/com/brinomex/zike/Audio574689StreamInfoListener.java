/*
 * Passes a Fetcher stream lookup for one AudioItem to the activity: fetched ShoutcastInfo goes to
 * showStreamTrackInfo.
 */
package com.brinomex.zike;

final class Audio574689StreamInfoListener implements Fetcher.FetchListener {
	final Audio574689 activity;
	final AudioItem item;

	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		Audio574689.showStreamTrackInfo(activity, item, shoutcastInfo);
	}

	@Override
	public final void onError(String filename, int statusCode) {
		// Only codes -3 and -1 record the text; any other code changes nothing.
		if ((statusCode == -3) || (statusCode == -1)) {
			activity.lastBadHtml = filename;
		}
	}

	Audio574689StreamInfoListener(Audio574689 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
}
