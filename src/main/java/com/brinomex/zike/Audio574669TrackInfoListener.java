/*
 * Callback that removes dialog 3, fills Audio574669's track info fields from a lookup result and
 * the item, and shows dialog 2.
 */
package com.brinomex.zike;

final class Audio574669TrackInfoListener
implements TrackInfoCallback
{
	final Audio574669 activity;
	final AudioItem item;

	Audio574669TrackInfoListener(final Audio574669 actvty, AudioItem parmAudioItem)
	{
		activity = actvty;
		item = parmAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio574669.clearPendingItem(activity);

		activity.trackInfoTitle = item.title;

		// A null result gives empty artist, album and year; otherwise the result's three values
		// are copied unchanged, nulls included.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio574669.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The task is cleared last, after all fields are set.
		Audio574669.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
