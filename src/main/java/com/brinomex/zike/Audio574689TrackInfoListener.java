/*
 * Callback that takes a TrackInfo lookup for one AudioItem and shows it on Audio574689. Dialog 3
 * is removed and the track-info fields are filled from the item and the result. Dialog 2 is shown
 * last, once every field is set. A null result still opens it, with empty artist, album and year.
 */
package com.brinomex.zike;

final class Audio574689TrackInfoListener implements TrackInfoCallback {
	final Audio574689 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio574689.clearPendingItem(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574689.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio574689.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}

	Audio574689TrackInfoListener(Audio574689 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
}
