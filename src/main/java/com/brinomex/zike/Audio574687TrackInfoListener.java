/*
 * Handles a TrackInfo lookup result for one AudioItem by closing dialog 3, clearing the pending
 * item, filling the activity's track info fields and then opening dialog 2.
 */
package com.brinomex.zike;

final class Audio574687TrackInfoListener implements TrackInfoCallback {
	
	final Audio574687	activity;
	final AudioItem		item;
	
	Audio574687TrackInfoListener(Audio574687 activity, AudioItem item) {
		super();
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio574687.clearPendingItem(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist =
			activity.trackInfoAlbum =
			activity.trackInfoYear = "";
		}
		// Blanked here, so shoutcast text from an earlier lookup is not kept.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574687.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio574687.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
	
}
