/*
 * Runnable that removes dialog 3, clears the pending item and task, and fills the info fields with
 * only the item's title and description. It then resets the scroll, marks the info as showing and
 * opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574704TrackInfoFallback implements Runnable
{
  final Audio574704 activity;
  final AudioItem item;

  Audio574704TrackInfoFallback(Audio574704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio574704.clearPendingItem(this.activity);
    Audio574704.clearTrackInfoTask(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio574704.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
