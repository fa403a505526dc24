/*
 * Runnable that closes dialog 3 on Audio574705, clears its pending item and track-info task, fills
 * the track-info fields from the item alone with blank tags, and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574705TrackInfoFallback implements Runnable {
	  private final Audio574705       outer;
	  final AudioItem item;
    Audio574705TrackInfoFallback(Audio574705 audio, AudioItem item) {
		  outer = audio;
		  this.item = item;
    }

    @Override
    public final void run() {
  	   outer.removeDialog(3);
        Audio574705.clearPendingItem(outer);
		  Audio574705.clearTrackInfoTask(outer);
		  outer.trackInfoTitle = this.item.title;
		  // Tags are blanked rather than left alone, so values from a track shown earlier cannot
		  // carry over.
		  outer.trackInfoArtist = "";
		  outer.trackInfoAlbum = "";
		  outer.trackInfoYear = "";
		  outer.trackInfoShoutcast = "";
		  outer.trackInfoDescription = this.item.description;
		  Audio574705.resetTrackInfoScroll(outer);
		  outer.showingTrackInfo = true;
		  outer.showDialog(2);
    }
}
