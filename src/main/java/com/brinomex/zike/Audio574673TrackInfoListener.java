/*
 * Callback for Audio574673 that closes dialog 3 when metadata arrives and clears the pending item
 * through the static helper. It then copies artist, album and year from the result, using empty
 * strings for a null result, and always takes title and description from the captured item.
 * Finally it resets scroll and task and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574673TrackInfoListener
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio574673.clearPendingItem(outer);
		outer.trackInfoTitle = audioItem.title;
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
		outer.trackInfoDescription = audioItem.description;
		Audio574673.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio574673.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}

	final Audio574673 outer;
	final AudioItem audioItem;

	Audio574673TrackInfoListener(Audio574673 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}
}
