/*
 * Track info callback for one AudioItem. It closes dialog 3 and copies the item's title and
 * description, plus the result's artist, album and year, into the Audio574698 fields. It then
 * resets the scroll position and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574698TrackInfoListener implements TrackInfoCallback {

	Audio574698TrackInfoListener(Audio574698 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio574698.clearPendingItem(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog; in that case artist, album and year are set to
		// empty strings, so those sections are left blank.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio574698.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio574698.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}

	final Audio574698 audio;

	final AudioItem item;
}
