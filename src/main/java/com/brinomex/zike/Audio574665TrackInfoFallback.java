package com.brinomex.zike;

/**
	Shows the track information dialog with only the item's own title and description.
 */
final class Audio574665TrackInfoFallback implements Runnable {
	final Audio574665 outer;
	  final AudioItem item;
	
	Audio574665TrackInfoFallback(final Audio574665 outer, final AudioItem item) {
	      this.outer = outer;
	    this.item =  item;
	  }

	@Override
	public final void run() {
		//Get rid of the progress dialog:
		outer.removeDialog(3);
		// Pending item and task are cleared before any field is written.
		Audio574665.clearPendingItem(outer);
		Audio574665.clearTrackInfoTask(outer);
		
		outer.trackTitle = item.title;
		
		//--Fill with blanks since we have none
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		
		// Stream data is blanked too, so no earlier item's values remain.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		Audio574665.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
