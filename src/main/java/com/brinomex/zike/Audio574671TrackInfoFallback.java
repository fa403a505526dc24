/*
 * Runnable that shows dialog 2 on Audio574671 with the item's title and description, leaving
 * artist, album, year and shoutcast as empty strings.
 */
package com.brinomex.zike;

final class Audio574671TrackInfoFallback implements Runnable {
   final Audio574671 audio;
   final AudioItem val$item;

   Audio574671TrackInfoFallback(Audio574671 audio, AudioItem item) {
      this.audio = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Pending item and task are cleared through instance methods before any field is written.
      this.audio.clearPendingItem();
      this.audio.clearTrackInfoTask();
      this.audio.trackInfoTitle = this.val$item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.val$item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
