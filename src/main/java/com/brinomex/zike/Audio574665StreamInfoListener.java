package com.brinomex.zike;

/**
	Receives the result of fetching shoutcast information for an audio item.
 */
final class Audio574665StreamInfoListener implements Fetcher.FetchListener {
	final Audio574665 outer;
	  final AudioItem item;

	Audio574665StreamInfoListener(final Audio574665 outer, final AudioItem item) {
		this.outer = outer;
	      this.item =  item;
	  }

	@Override
	public final void onFetched(ShoutcastInfo shoutcastInfo) {
		// Passes along the item given at construction together with the fetched info.
		Audio574665.showStreamTrackInfo(outer, item, shoutcastInfo);
	}

	@Override
	public final void onError(String badHtml, int fetchError) {
		//Only these error codes keep the returned text:
		switch (fetchError) {
			case -3:
			case -1:
				// Other codes leave lastBadHtml holding whatever an earlier failure stored.
				this.outer.lastBadHtml = badHtml;
				break;
		}
	}
}
