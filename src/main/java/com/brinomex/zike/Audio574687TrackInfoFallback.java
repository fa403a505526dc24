/*
 * Closes dialog 3, clears the pending item and the track info task, then opens dialog 2 with the
 * item's own title and description and with the artist, album, year and shoutcast fields set to
 * empty strings.
 */
package com.brinomex.zike;

final class Audio574687TrackInfoFallback implements Runnable {
	
	final Audio574687 activity;
	final AudioItem item;
	
	Audio574687TrackInfoFallback(final Audio574687 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio574687.clearPendingItem(activity);
		Audio574687.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574687.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
