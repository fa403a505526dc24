/*
 * A Runnable that fills Audio574677's track info fields from the AudioItem alone, after closing
 * dialog 3 and clearing the pending item and task. Artist, album, year and shoutcast text are left
 * empty, and then the scroll is reset, showingTrackInfo is set and dialog 2 opens.
 */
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
		Audio574677.clearPendingItem(owner);
		Audio574677.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio574677.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
