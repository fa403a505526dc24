package com.brinomex.zike;

/**
	Shows the track information dialog once track information has arrived, with blanks if there
	is none.
 */
final class Audio574665TrackInfoListener implements TrackInfoCallback {
	final Audio574665 outer;
	  final AudioItem item;
	
	Audio574665TrackInfoListener(final Audio574665 outer, final AudioItem item) {
	      this.outer = outer;
	      this.item = item;
	  }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//Get rid of the progress dialog
		outer.removeDialog(3);
		
		Audio574665.clearPendingItem(outer);

		outer.trackTitle = item.title;
		//Fill fields with blanks when there is no track info
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		
		// Always blank here, whether or not track info arrived.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		Audio574665.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		// The task is cleared only after every field is set, right before dialog 2 opens.
		Audio574665.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
