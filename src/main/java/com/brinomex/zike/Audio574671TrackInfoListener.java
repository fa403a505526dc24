package com.brinomex.zike;

final class Audio574671TrackInfoListener implements TrackInfoCallback {
   final Audio574671 this$0;
   final AudioItem val$item;

   Audio574671TrackInfoListener(Audio574671 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
