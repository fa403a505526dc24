/*
 * Callback that fills the Audio574706 screen's track-info fields from the item and its tags, then
 * opens dialog 2 once dialog 3 is closed.
 */
package com.brinomex.zike;

final class Audio574706TrackInfoListener implements TrackInfoCallback {
	final Audio574706 activity;
	final AudioItem item;

	Audio574706TrackInfoListener(Audio574706 parentActivity, AudioItem item) {
		activity = parentActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		Audio574706.clearPendingItem(activity);
		activity.trackInfoTitle = item.title;

		// A null result means no tags and gets empty strings. TrackInfo itself never holds null,
		// so no field ends up null.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574706.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio574706.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
