/*
 * Handles a stream information fetch for one audio item: success goes to
 * Audio574669.showStreamTrackInfo, and errors -3 or -1 store the html.
 */
package com.brinomex.zike;

final class Audio574669StreamInfoListener
implements Fetcher.FetchListener
{
	final Audio574669 activity;
	final AudioItem item;

	Audio574669StreamInfoListener(final Audio574669 actvty, AudioItem parmAudioItem)
	{
		activity = actvty;
		item = parmAudioItem;
	}

	@Override
	public final void onFetched(ShoutcastInfo info)
	{
		Audio574669.showStreamTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String html, int errorReason)
	{
		// The default branch breaks, so other codes change nothing.
		switch (errorReason)
		{
		default:
			break;

		case -3:
		case -1: 
			activity.lastBadHtml = html;
		}
	}
}
