/*
 * Runnable that closes dialog 3 on Audio574671 and shows a long toast saying track information
 * could not be obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574671TrackInfoFailure implements Runnable {
   final Audio574671 audio;

   Audio574671TrackInfoFailure(Audio574671 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
