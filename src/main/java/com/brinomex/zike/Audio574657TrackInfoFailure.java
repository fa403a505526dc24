/*
 * Runnable that removes dialog 3 from Audio574657 and shows a long toast saying track information
 * could not be obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574657TrackInfoFailure
implements Runnable {
    final Audio574657 audio;

    Audio574657TrackInfoFailure(Audio574657 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
