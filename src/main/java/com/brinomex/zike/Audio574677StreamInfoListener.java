/*
 * Passes a stream metadata result for one AudioItem to Audio574677.showStreamTrackInfo. On an
 * error it keeps the response in owner.lastBadHtml only when the code is -3 or -1.
 */
package com.brinomex.zike;

final class Audio574677StreamInfoListener implements Fetcher.FetchListener {

	final Audio574677 owner;
	final AudioItem item;

	Audio574677StreamInfoListener(Audio574677 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(ShoutcastInfo info) {
		Audio574677.showStreamTrackInfo(owner, item, info);
	}

	@Override
	public final void onError(String html, int responseCode) {

		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}
}
