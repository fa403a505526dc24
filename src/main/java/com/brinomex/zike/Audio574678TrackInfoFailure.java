/*
 * A Runnable that closes Audio574678's dialog 3 and then reports in a long toast that the track
 * info could not be got.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574678TrackInfoFailure implements Runnable {
    final Audio574678 activity;

    Audio574678TrackInfoFailure(Audio574678 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
