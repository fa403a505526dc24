/*
 * Runnable that closes dialog 3 on Audio574664 and shows a long toast saying track information
 * could not be obtained; no fields change.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574664TrackInfoFailure implements Runnable {

    final Audio574664      activity;


    Audio574664TrackInfoFailure(final Audio574664 activity) {

        this.activity   = activity;
    }

    @Override
    public void run() {

        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
