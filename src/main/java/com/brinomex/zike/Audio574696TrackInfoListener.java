/*
 * Turns parsed track details for one item into the owner's info dialog state. The title and
 * description come from the item; artist, album and year come from trackInfo, or are empty strings
 * when trackInfo is null. The stream text is cleared, the scroll is reset and, after dialog 3 is
 * removed, dialog 2 is shown.
 */
package com.brinomex.zike;

/**
 * Implements the TrackInfoCallback interface.
 *
 */
final class Audio574696TrackInfoListener implements TrackInfoCallback {

	final Audio574696 owner;
	final AudioItem item;
	
	Audio574696TrackInfoListener(Audio574696 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		Audio574696.clearPendingItem(owner);

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio574696.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		Audio574696.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
