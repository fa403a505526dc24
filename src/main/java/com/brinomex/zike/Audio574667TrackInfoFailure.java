/*
 * Runnable that removes the DIALOG_GETTING_TRACK_INFO dialog from Audio574667 and shows a long
 * toast saying track information could not be obtained; pending item and task stay.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574667TrackInfoFailure implements Runnable {
    final Audio574667 activity;

    Audio574667TrackInfoFailure(Audio574667 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Remove the wait dialog.
        activity.removeDialog(Audio574667.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
