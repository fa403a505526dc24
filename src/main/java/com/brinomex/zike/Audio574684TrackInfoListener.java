/*
 * Receives a track metadata lookup result and shows it. It dismisses dialog 3 and fills the
 * owner's track info fields from the item and the result; a null result leaves artist, album and
 * year empty. Shoutcast text is always blanked, then dialog 2 opens with the scroll reset.
 */
package com.brinomex.zike;

final class Audio574684TrackInfoListener implements TrackInfoCallback
{
 final Audio574684 owner;
 final AudioItem item;

 Audio574684TrackInfoListener(Audio574684 owner, AudioItem item)
 {
  this.owner = owner;
  this.item  = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
  owner.removeDialog(3);
  Audio574684.clearPendingItem(owner);
  owner.trackInfoTitle = item.title;
  if (trackInfo != null) {
   owner.trackInfoArtist  = trackInfo.artist;
   owner.trackInfoAlbum   = trackInfo.album;
   owner.trackInfoYear    = trackInfo.year;
  } else {
   owner.trackInfoArtist  = "";
   owner.trackInfoAlbum   = "";
   owner.trackInfoYear    = "";
  }
  owner.trackInfoShoutcast  = "";
  owner.trackInfoDescription = item.description;
  Audio574684.resetTrackInfoScroll(owner);
  owner.showingTrackInfo = true;
  Audio574684.clearTrackInfoTask(owner);
  owner.showDialog(2);
 }
}
