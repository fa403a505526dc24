/*
 * Fetch listener for one AudioItem's stream metadata. A result goes to
 * Audio574691.showStreamTrackInfo. Errors with code -3 or -1 store their message in lastBadHtml,
 * and any other code is dropped.
 */
package com.brinomex.zike;

final class Audio574691StreamInfoListener
	implements Fetcher.FetchListener
{
	final AudioItem item;
	
	final Audio574691 outer;

	@Override
	public final void onFetched(ShoutcastInfo info)
	{
		Audio574691.showStreamTrackInfo(outer, item, info);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = message;
			return;
		default:
			return;
		}	
	}
	
	Audio574691StreamInfoListener(Audio574691 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
