/*
 * Runnable that closes dialog 3, clears the pending item and task of the Audio574702, and opens
 * dialog 2. The dialog carries only the item's title and description, because the artist, album,
 * year and shoutcast fields are set to empty strings.
 */
package com.brinomex.zike;

final class Audio574702TrackInfoFallback implements Runnable {
	final Audio574702 outer;
	final AudioItem item;

	Audio574702TrackInfoFallback(Audio574702 audio574702, AudioItem item) {
		this.outer = audio574702;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio574702.clearPendingItem(outer);
		Audio574702.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio574702.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
