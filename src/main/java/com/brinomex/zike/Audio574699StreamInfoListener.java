/*
 * Fetcher callback tied to one Audio574699 and one item. A successful fetch is forwarded to
 * Audio574699.showStreamTrackInfo. Error codes -3 and -1 store the error's string in lastBadHtml,
 * and every other code returns without any effect.
 */
package com.brinomex.zike;

final class Audio574699StreamInfoListener
	implements Fetcher.FetchListener
{
	final Audio574699 audio;
	final AudioItem item;
	
	Audio574699StreamInfoListener(Audio574699 audio574699, AudioItem audioitem)
	{
		audio = audio574699;
		item = audioitem;
	}
	
	@Override
	public final void onFetched(ShoutcastInfo metadata)
	{
		Audio574699.showStreamTrackInfo(audio, item, metadata);
	}

	@Override
   public final void onError(String contents, int error)
	{
		if (error != -3 && error != -1)
		{
			return;
		}
		else
		{
			audio.lastBadHtml = contents;
			return;
		}
	}
}
