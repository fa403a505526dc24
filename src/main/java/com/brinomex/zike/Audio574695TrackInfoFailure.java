/*
 * Runnable that removes dialog 3 from Audio574695 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574695TrackInfoFailure
  implements Runnable
{

    Audio574695TrackInfoFailure(Audio574695 activity) {
		super();
		this.activity = activity;
	}

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final
	Audio574695 activity;

}
