/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574689TrackInfoFailure implements Runnable {
	final Audio574689 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio574689TrackInfoFailure(Audio574689 activity)
	{
		this.activity = activity;
	}
}
