/*
 * Runnable that closes dialog 3 on Audio574669 and shows a long toast saying track information is
 * unavailable.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574669TrackInfoFailure
implements Runnable
{
	final Audio574669 activity;

	Audio574669TrackInfoFailure(final Audio574669 actvty)
	{
		activity = actvty;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
