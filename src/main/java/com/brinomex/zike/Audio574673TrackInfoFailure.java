/*
 * Runnable that closes dialog 3 on the Audio574673 instance and shows the unable_to_get_track_info
 * text as a long toast.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574673TrackInfoFailure
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio574673 outer;

	Audio574673TrackInfoFailure(Audio574673 outer)
	{
		this.outer = outer;
	}
}
