/*
 * Receives a track info result for one AudioItem. It closes dialog 3 and fills the Audio574699
 * dialog fields from the item's title and description and the result's artist, album and year. It
 * then resets the scroll position, clears the task and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574699TrackInfoListener
	implements TrackInfoCallback
{
	final Audio574699 audio;
	final AudioItem item;

	Audio574699TrackInfoListener(Audio574699 audio574699, AudioItem audioitem)
	{
		audio = audio574699;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio574699.clearPendingItem(audio);
		audio.trackInfoTitle = item.title;
		// A null result falls through to empty artist, album and year, so the dialog still opens
		// and shows only the title and description.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio574699.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio574699.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
