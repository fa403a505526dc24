/*
 * Fetch listener tied to one stream item. On success it passes the fetched Shoutcast metadata and
 * that item to Audio574673.showStreamTrackInfo. Error codes -3 and -1 store the returned HTML in
 * lastFailedHtml, and other codes are ignored.
 */
package com.brinomex.zike;

final class Audio574673StreamInfoListener
	implements Fetcher.FetchListener
{

	@Override
	public final void onError(String html, int responseCode)
	{
		switch (responseCode)
		{
			case -3:
			case -1:
				outer.lastFailedHtml = html;
				break;
		}
	}


	@Override
	public final void onFetched(ShoutcastInfo trackMetadata)
	{
		Audio574673.showStreamTrackInfo(outer, audioItem, trackMetadata);
	}

	final Audio574673 outer;
	final AudioItem audioItem;

	Audio574673StreamInfoListener(Audio574673 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}
}
