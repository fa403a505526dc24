/*
 * Callback that takes a TrackInfo lookup for one AudioItem and shows it on Audio574695. Dialog 3
 * is removed and the track-info fields are filled from the item and the result. Dialog 2 is shown
 * last, once every field is set. A null result still opens it, with empty artist, album and year
 * rather than values left from an earlier item.
 */
package com.brinomex.zike;

final class Audio574695TrackInfoListener
  implements TrackInfoCallback
{

    Audio574695TrackInfoListener(Audio574695 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio574695.clearPendingItem(activity);
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio574695.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio574695.clearTrackInfoTask(activity);
        activity.showDialog(2);
	}

	final
	Audio574695 activity;

	final
	AudioItem item;

}
