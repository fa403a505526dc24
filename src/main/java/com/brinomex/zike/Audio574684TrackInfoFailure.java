/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574684TrackInfoFailure implements Runnable
{
 final Audio574684 owner;

 Audio574684TrackInfoFailure(Audio574684 owner)
 {
  this.owner = owner;
 }

 @Override
 public final void run()
 {
  owner.removeDialog(3);
  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
