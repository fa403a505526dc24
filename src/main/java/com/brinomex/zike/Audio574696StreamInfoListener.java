/*
 * Takes the result of a stream metadata fetch for one item. Metadata is passed with the owner and
 * item to Audio574696.showStreamTrackInfo. An error with code -1 or -3 stores the returned page in
 * owner.lastBadHtml.
 */
package com.brinomex.zike;

/**
 * Implements the Fetcher.FetchListener interface.
 *
 */
final class Audio574696StreamInfoListener implements Fetcher.FetchListener {

	final Audio574696 owner;
	final AudioItem item;
	
	Audio574696StreamInfoListener(Audio574696 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onFetched(ShoutcastInfo metadata) {
		
		Audio574696.showStreamTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		
		// only these error codes keep the received page
		switch (errorCode) {
		case -3:
		case -1: {
			owner.lastBadHtml = html;
			break;
		}}
	}
}
