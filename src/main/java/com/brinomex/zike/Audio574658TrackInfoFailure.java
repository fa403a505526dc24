/*
 * Runnable that closes dialog 3 on Audio574658 and toasts that track information is unavailable,
 * leaving the pending item and task untouched.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574658TrackInfoFailure
  implements Runnable
{
  final Audio574658 activity;

  Audio574658TrackInfoFailure(Audio574658 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
