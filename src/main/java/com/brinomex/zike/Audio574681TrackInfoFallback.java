/*
 * Runnable that shows the track info dialog with only the item's own title and description when
 * richer metadata can't be read. It discards dialog 3 and clears the pending item and task first,
 * blanks artist, album, year and stream text so no earlier values remain, resets the scroll
 * offset, and then opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574681TrackInfoFallback
    implements Runnable
{

    final AudioItem item;
    final Audio574681 activity;

    Audio574681TrackInfoFallback(Audio574681 audio574681, AudioItem audioitem)
    {
        activity = audio574681;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio574681.clearPendingItem(activity);
        Audio574681.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio574681.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
