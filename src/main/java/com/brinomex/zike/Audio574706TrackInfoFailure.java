/*
 * Runnable that closes dialog 3 on the Audio574706 screen and shows a long toast saying the track
 * info could not be fetched.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574706TrackInfoFailure implements Runnable {
	final Audio574706 activity;

	Audio574706TrackInfoFailure(Audio574706 parentActivity) {
		activity = parentActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
