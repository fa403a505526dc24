package com.brinomex.zike;

import android.widget.Toast;

final class Audio574671TrackInfoFailure implements Runnable {
   final Audio574671 this$0;

   Audio574671TrackInfoFailure(Audio574671 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
