/*
 * Runs when a track's details can't be read. It removes dialog 3, clears the owner's pending item
 * and task, and fills the info fields with only the item's title and description, leaving artist,
 * album, year and stream text blank. It then resets the scroll and shows dialog 2.
 */
package com.brinomex.zike;

/**
 * Shows the track info dialog without artist, album and year.
 *
 */
final class Audio574696TrackInfoFallback implements Runnable {

	final Audio574696 owner;
	final AudioItem item;
	
	Audio574696TrackInfoFallback(Audio574696 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		Audio574696.clearPendingItem(owner);
		Audio574696.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio574696.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
