/*
 * Runnable that closes dialog 3 on the given Audio574698 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574698TrackInfoFailure implements Runnable {

	final Audio574698 audio;

	Audio574698TrackInfoFailure(Audio574698 a) {
		audio = a;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
