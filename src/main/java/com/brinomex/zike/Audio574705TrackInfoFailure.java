/*
 * Runnable that closes dialog 3 on the Audio574705 screen and shows a long toast saying the track
 * info could not be fetched.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574705TrackInfoFailure implements Runnable {
   private final Audio574705       outer;
    Audio574705TrackInfoFailure(Audio574705 audio) {
      outer = audio;
    }

    @Override
    public final void run() {
       outer.removeDialog(3);
       Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
