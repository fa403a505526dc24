/*
 * Runnable that closes dialog 3 on Audio574661 and shows a long toast saying track information
 * could not be obtained, changing no fields.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574661TrackInfoFailure implements Runnable {
    final Audio574661 outer;

    Audio574661TrackInfoFailure(Audio574661 audio574661) {
        this.outer = audio574661;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
