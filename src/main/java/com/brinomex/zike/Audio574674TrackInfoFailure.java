/*
 * A Runnable that closes the owner's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574674TrackInfoFailure
        implements Runnable
{
    final Audio574674 owner;

    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audio574674TrackInfoFailure(Audio574674 audio) {
        owner = audio;
    }
    
}
