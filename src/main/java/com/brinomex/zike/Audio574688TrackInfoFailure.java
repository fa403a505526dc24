package com.brinomex.zike;

import android.widget.Toast;

final class Audio574688TrackInfoFailure implements Runnable
{
    // All methods
    final Audio574688 owner;


    /**
     * Constructor.
     *
     */

    Audio574688TrackInfoFailure(Audio574688 owner)
    {
        this.owner = owner;
    }


    /**
     * Display an error message when track info cannot be retrieved.
     */

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and toasts; the owner's track fields and pending task stay as they
        // were.
        this.owner.removeDialog(3);
        Toast.makeText(
            this.owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
