/*
 * Runnable that shows dialog 2 on Audio574658 with only the item's title and description, every
 * other track info field set to an empty string.
 */
package com.brinomex.zike;

final class Audio574658TrackInfoFallback
  implements Runnable
{
  final Audio574658 activity;
  final AudioItem item;

  Audio574658TrackInfoFallback(Audio574658 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Pending item and task are cleared before the fields are written, the reverse of the
    // listener's order for the task.
    Audio574658.clearPendingItem(this.activity);
    Audio574658.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio574658.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
