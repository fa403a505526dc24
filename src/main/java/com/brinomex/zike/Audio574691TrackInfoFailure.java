/*
 * Runnable that removes dialog 3 from Audio574691 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574691TrackInfoFailure
	implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
     
	Audio574691TrackInfoFailure(Audio574691 outer1)
	{
		outer = outer1;
	}

	final Audio574691 outer;
	
}
