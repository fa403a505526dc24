/*
 * Runnable that removes dialog 3 from Audio574692 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574692TrackInfoFailure implements Runnable {

    final Audio574692 audio;

    Audio574692TrackInfoFailure(Audio574692 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
