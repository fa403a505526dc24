/*
 * Shows basic track info for an item. It dismisses dialog 3 and clears the owner's pending item
 * and task. It then fills title and description from the item, blanks the other fields, resets the
 * scroll and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574684TrackInfoFallback implements Runnable
{
 final Audio574684 owner;
 final AudioItem item;

 Audio574684TrackInfoFallback(Audio574684 owner, AudioItem item)
 {
  this.owner = owner;
  this.item  = item;
 }

 @Override
 public final void run()
 {
  owner.removeDialog(3);
  Audio574684.clearPendingItem(owner);
  Audio574684.clearTrackInfoTask(owner);
  owner.trackInfoTitle       = item.title;
  owner.trackInfoArtist      = "";
  owner.trackInfoAlbum       = "";
  owner.trackInfoYear        = "";
  owner.trackInfoShoutcast   = "";
  owner.trackInfoDescription = item.description;
  Audio574684.resetTrackInfoScroll(owner);
  owner.showingTrackInfo = true;
  owner.showDialog(2);
 }
}
