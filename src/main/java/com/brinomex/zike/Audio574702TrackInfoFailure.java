/*
 * Runnable that closes dialog 3 on the given Audio574702 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574702TrackInfoFailure implements Runnable {
	final Audio574702 outer;

	Audio574702TrackInfoFailure(Audio574702 audio574702) {
		this.outer = audio574702;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
