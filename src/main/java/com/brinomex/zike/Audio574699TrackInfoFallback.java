/*
 * Runnable that closes dialog 3, clears the pending item and task of the Audio574699, and opens
 * dialog 2. The dialog is filled only from the item's title and description, with the artist,
 * album, year and shoutcast fields set to empty strings.
 */
package com.brinomex.zike;

final class Audio574699TrackInfoFallback
	implements Runnable
{
	final Audio574699 audio;
	final AudioItem item;
	
	Audio574699TrackInfoFallback(Audio574699 audio574699, AudioItem audioitem)
	{
		audio = audio574699;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio574699.clearPendingItem(audio);
		Audio574699.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio574699.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
