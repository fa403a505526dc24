package com.brinomex.zike;

import android.widget.Toast;

/**
	Closes the progress dialog and tells the user that track information is unavailable.
 */
final class Audio574665TrackInfoFailure implements Runnable {
	final Audio574665 outer;
	  
	Audio574665TrackInfoFailure(final Audio574665 outer) {
	      this.outer = outer;
	  }

	@Override
	public final void run() {
		// removeDialog also discards the dialog, so a later showDialog(3) builds a fresh one.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
