/*
 * Delivers a Fetcher stream lookup for one AudioItem to the activity: fetched ShoutcastInfo goes
 * to showStreamTrackInfo, and errors -3 and -1 store their message text in lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574687StreamInfoListener implements Fetcher.FetchListener {
	
	final Audio574687	activity;
	final AudioItem		item;
	
	Audio574687StreamInfoListener(Audio574687 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		Audio574687.showStreamTrackInfo(activity, item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String messageOrHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = messageOrHtml;
			break;
		// Other codes are dropped, and lastBadHtml keeps its old value.
		default:
			break;
		}
	}
	
}
