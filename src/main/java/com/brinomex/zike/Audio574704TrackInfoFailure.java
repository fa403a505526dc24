/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574704TrackInfoFailure implements Runnable
{
  final Audio574704 activity;

  Audio574704TrackInfoFailure(Audio574704 activity)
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
