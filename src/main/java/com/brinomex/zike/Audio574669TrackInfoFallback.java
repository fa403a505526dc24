/*
 * Runnable that removes dialog 3, clears Audio574669's pending item and task, and shows dialog 2
 * with the item's title and description only.
 */
package com.brinomex.zike;

final class Audio574669TrackInfoFallback
implements Runnable
{
	final Audio574669 activity;
	final AudioItem item;

	Audio574669TrackInfoFallback(final Audio574669 actvty, AudioItem parmAudioItem)
	{
		activity = actvty;
		item = parmAudioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio574669.clearPendingItem(activity);
		Audio574669.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// Empty strings, not null, fill the lookup fields, matching the listener's null-result
		// values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574669.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
