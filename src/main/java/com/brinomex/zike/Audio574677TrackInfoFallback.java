package com.brinomex.zike;

final class Audio574677TrackInfoFallback implements Runnable {

	final Audio574677 owner;
	final AudioItem item;

	Audio574677TrackInfoFallback(Audio574677 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio574677.access$5300(owner);
		Audio574677.access$5500(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio574677.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
