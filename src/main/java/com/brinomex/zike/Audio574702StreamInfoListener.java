/*
 * Fetcher callback tied to one Audio574702 and one item. A fetched ShoutcastInfo goes to
 * Audio574702.showStreamTrackInfo. Error codes -3 and -1 store the error string in lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574702StreamInfoListener implements Fetcher.FetchListener {
	final Audio574702 outer;
	final AudioItem item;

	Audio574702StreamInfoListener(Audio574702 audio574702, AudioItem item) {
		this.outer = audio574702;
		this.item = item;
	}

	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		Audio574702.showStreamTrackInfo(outer, item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// The switch has no default branch, so any other error code leaves lastBadHtml unchanged.
		switch (error) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
