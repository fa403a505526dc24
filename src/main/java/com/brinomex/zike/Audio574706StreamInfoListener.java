/*
 * Fetcher listener for Audio574706 that passes fetched stream status to the screen's static
 * showStreamTrackInfo. On error codes -3 and -1 it keeps the returned html in lastBadHtml.
 */
package com.brinomex.zike;

/** Local answerer class for ShoutcastInfo requests.
 */
final class Audio574706StreamInfoListener implements Fetcher.FetchListener {
	final Audio574706 activity;
	final AudioItem item;

	Audio574706StreamInfoListener(Audio574706 parentActivity, AudioItem item) {
		activity = parentActivity;
		this.item = item;
	}

	@Override
	public final void onFetched(ShoutcastInfo metadata) {
		Audio574706.showStreamTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String exc, int code) {
		// Any other code leaves lastBadHtml as it was.
		if ((code == -3) || 
				(code == -1)) {
			activity.lastBadHtml = exc;
		}
	}
}
