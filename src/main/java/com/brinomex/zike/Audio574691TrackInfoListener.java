/*
 * Callback that takes a TrackInfo lookup for one AudioItem and shows it on Audio574691. Dialog 3
 * is removed and the track-info fields are filled from the item and the result. Dialog 2 is shown
 * last, once every field is set. A null result still opens it, with empty artist, album and year,
 * so no values from an earlier item remain.
 */
package com.brinomex.zike;

final class Audio574691TrackInfoListener
	implements TrackInfoCallback
{   

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio574691.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio574691.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio574691.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
     
	Audio574691TrackInfoListener(Audio574691 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	final Audio574691 outer;

	final AudioItem item;
}
