/*
 * Runnable that opens Audio574695's dialog 2 for an item without fetched metadata. Dialog 3 is
 * removed and the pending item and task are cleared. Title and description come from the item,
 * artist, album, year and shoutcast are blanked, and the scroll is reset before showing.
 */
package com.brinomex.zike;

final class Audio574695TrackInfoFallback
  implements Runnable
{

    Audio574695TrackInfoFallback(Audio574695 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void run() {
        activity.removeDialog(3);
        Audio574695.clearPendingItem(activity);
        Audio574695.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio574695.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

	final
	Audio574695 activity;

	final
	AudioItem item;

}
