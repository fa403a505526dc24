package com.brinomex.zike;

final class Audio574698Closure17 implements TrackInfoCallback {

	Audio574698Closure17(Audio574698 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio574698.access$5300(audio);
		audio.trackPath = item.title;
		if(trackInfo != null) {
			audio.trackTitle = trackInfo.artist;
			audio.trackArtist = trackInfo.album;
			audio.trackAlbum = trackInfo.year;
		} else {
			audio.trackTitle = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio574698.access$5100(audio);
		audio.trackInfoLoaded = true;
		Audio574698.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio574698 audio;

	final AudioItem item;
}
