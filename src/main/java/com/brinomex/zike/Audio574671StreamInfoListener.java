/*
 * Handles a stream information fetch for one audio item: success calls showTrackInfo on the
 * Audio574671 instance with the item, and some errors keep the response in lastFetchedHtml.
 */
package com.brinomex.zike;

final class Audio574671StreamInfoListener implements Fetcher.FetchListener {
   final Audio574671 audio;
   final AudioItem val$item;

   Audio574671StreamInfoListener(Audio574671 audio, AudioItem item) {
      this.audio = audio;
      this.val$item = item;
   }

   @Override
   public final void onFetched(ShoutcastInfo info) {
      this.audio.showTrackInfo(this.val$item, info);
   }

   @Override
   public final void onError(String response, int code) {
      // Only results -3 and -1 keep the returned text
      if(code == -3 || code == -1) {
         this.audio.lastFetchedHtml = response;
      }

   }
}
