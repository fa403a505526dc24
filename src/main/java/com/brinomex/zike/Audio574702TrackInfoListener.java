/*
 * Track info callback for one AudioItem. It closes dialog 3 and fills the Audio574702 dialog
 * fields from the item's title and description and the result's artist, album and year. It then
 * resets the scroll, clears the task and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574702TrackInfoListener implements TrackInfoCallback {
	final Audio574702 outer;
	final AudioItem item;

	Audio574702TrackInfoListener(Audio574702 audio574702, AudioItem item) {
		this.outer = audio574702;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio574702.clearPendingItem(outer);
		outer.trackInfoTitle = item.title;
		// When the result is null, artist, album and year become empty strings, so those sections
		// of the dialog are hidden rather than left stale.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio574702.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio574702.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
