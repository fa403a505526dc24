/*
 * Runnable that closes dialog 3 on Audio574706, clears its pending item and track-info task, shows
 * the item's own title and description with blank tags, and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574706TrackInfoFallback implements Runnable {
	final Audio574706 activity;
	final AudioItem item;

	Audio574706TrackInfoFallback(Audio574706 parentActivity, AudioItem item) {
		activity = parentActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio574706.clearPendingItem(activity);
		Audio574706.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// Blank tags overwrite those of any track shown before.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574706.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
