/*
 * Runnable that closes dialog 3, clears the owner's pending item and task, and opens dialog 2. The
 * dialog shows only the item's own title and description, because artist, album, year and
 * shoutcast text are all set to empty strings.
 */
package com.brinomex.zike;

final class Audio574698TrackInfoFallback implements Runnable {

	final Audio574698 audio;

	final AudioItem item;

	Audio574698TrackInfoFallback(Audio574698 a, AudioItem item1) {
		audio = a;
		item = item1;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio574698.clearPendingItem(audio);
		Audio574698.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio574698.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
