package com.brinomex.zike;

final class Audio574671StreamInfoListener implements Fetcher.FetchListener {
   final Audio574671 this$0;
   final AudioItem val$item;

   Audio574671StreamInfoListener(Audio574671 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onFetched(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }

   @Override
   public final void onError(String response, int code) {
      // Only results -3 and -1 keep the returned text
      if(code == -3 || code == -1) {
         this.this$0.lastFetchedHtml = response;
      }

   }
}
