/*
 * Callback that stores a track lookup result, or blanks when there is none, in Audio574658's track
 * info fields and then swaps dialog 3 for dialog 2.
 */
package com.brinomex.zike;

final class Audio574658TrackInfoListener
  implements TrackInfoCallback
{
  final Audio574658 activity;
  final AudioItem item;

  Audio574658TrackInfoListener(Audio574658 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio574658.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With a result, artist, album and year are copied as given, so a null field in it stays null;
    // without one all three become empty strings.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio574658.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio574658.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
