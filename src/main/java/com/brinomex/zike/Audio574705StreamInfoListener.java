package com.brinomex.zike;

/** Listener for Fetcher results */
final class Audio574705StreamInfoListener implements Fetcher.FetchListener {
   private final Audio574705       outer;
	private final AudioItem item;
	Audio574705StreamInfoListener(Audio574705 audio, AudioItem item) {
      outer = audio;
		this.item = item;
	}
   @Override
	public final void onFetched(ShoutcastInfo trackMetadata) {
		// Reports against the item fixed at construction.
		Audio574705.showStreamTrackInfo(outer, this.item, trackMetadata);
	}
   
   /** Keeps the returned html for error codes -3 and -1 only. */
   @Override
   public final void onError(String html, int error) {
      // Any other code leaves lastBadHtml as it was, so it may still hold html from an earlier
      // error.
      if (error == -3 || error == -1) {
         outer.lastBadHtml = html;
      }
      else
		   return; // other states not acceptable
   }
}
