/*
 * Closes dialog 3, clears the pending item and the track info task, and opens dialog 2 showing the
 * item's own title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.brinomex.zike;

final class Audio574689TrackInfoFallback implements Runnable {
	final Audio574689 activity;
	final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio574689.clearPendingItem(activity);
		Audio574689.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574689.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio574689TrackInfoFallback(Audio574689 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
}
