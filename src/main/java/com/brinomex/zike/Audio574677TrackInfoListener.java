/*
 * Puts a TrackInfo result for one AudioItem into Audio574677's track info fields, then opens
 * dialog 2 after closing dialog 3 and clearing the pending item.
 */
package com.brinomex.zike;

final class Audio574677TrackInfoListener implements TrackInfoCallback {

	final Audio574677 owner;
	final AudioItem item;

	Audio574677TrackInfoListener(Audio574677 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog(3);
		Audio574677.clearPendingItem(owner);

		owner.trackInfoTitle = item.title;
		// When the result is null the dialog still opens, with artist, album and year blank. The
		// shoutcast text is always blank on this path, and the description always comes from the
		// item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio574677.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio574677.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
