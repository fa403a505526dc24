/*
 * Runnable posted when track info can't be read: it discards the activity's dialog 3 and shows a
 * long toast saying the info is unavailable.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574682TrackInfoFailure
    implements Runnable
{
    final Audio574682 audio;

    Audio574682TrackInfoFailure(Audio574682 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
