/*
 * Runnable that shows dialog 2 on Audio574659 using only the item's title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.brinomex.zike;

final class Audio574659TrackInfoFallback
  implements Runnable
{
  final Audio574659 activity;
  final AudioItem item;

  Audio574659TrackInfoFallback(Audio574659 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio574659.clearPendingItem(this.activity);
    Audio574659.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio574659.resetTrackInfoScroll(this.activity);
    // showingTrackInfo is set before showDialog(2), so the flag is already true when the dialog is
    // requested.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
