/*
 * Callback for a finished track info lookup. It removes dialog 3, clears the pending item, copies
 * artist, album and year from the result into the activity, clears the task and then opens dialog
 * 2.
 */
package com.brinomex.zike;

final class Audio574704TrackInfoListener implements TrackInfoCallback
{
  final Audio574704 activity;
  final AudioItem item;

  Audio574704TrackInfoListener(Audio574704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio574704.clearPendingItem(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result leaves artist, album and year empty, while title and description come from the
    // item in both cases.
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio574704.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio574704.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
