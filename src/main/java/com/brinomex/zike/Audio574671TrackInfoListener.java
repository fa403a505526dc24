/*
 * Callback that, once track metadata arrives, closes dialog 3 on the Audio574671 instance and
 * fills its track-info fields before opening dialog 2. Artist, album and year come from the
 * result, or become empty strings when the result is null. Title and description always come from
 * the captured item, and the Shoutcast text is always cleared.
 */
package com.brinomex.zike;

final class Audio574671TrackInfoListener implements TrackInfoCallback {
   final Audio574671 audio;
   final AudioItem val$item;

   Audio574671TrackInfoListener(Audio574671 audio, AudioItem item) {
      this.audio = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.clearPendingItem();
      this.audio.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.val$item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.clearTrackInfoTask();
      this.audio.showDialog(2);
   }
}
