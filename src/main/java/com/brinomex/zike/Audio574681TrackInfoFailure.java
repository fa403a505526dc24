/*
 * Runnable posted when track info can't be read: it discards the activity's dialog 3 and shows a
 * long toast saying the info is unavailable.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574681TrackInfoFailure
    implements Runnable
{

    final Audio574681 activity;

    Audio574681TrackInfoFailure(Audio574681 audio574681)
    {
        activity = audio574681;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
