/*
 * Runnable that removes dialog 3 from the given Audio574685 screen and then shows a long toast
 * saying the track info could not be fetched.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574685TrackInfoFailure implements Runnable {
    private final Audio574685 audio;

    Audio574685TrackInfoFailure(final Audio574685 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
