/*
 * Callback that stores a track lookup result in Audio574664's fields, with blanks for a null
 * result, and swaps dialog 3 for dialog 2.
 */
package com.brinomex.zike;

final class Audio574664TrackInfoListener implements TrackInfoCallback
{
    final Audio574664      activity;
    final AudioItem                                 item;


    Audio574664TrackInfoListener(final Audio574664 activity, final AudioItem item)
    {
        this.activity   = activity;
        this.item       = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearPendingItem();

        activity.trackInfoTitle = item.title;

        // Non-null results are copied field for field, so a null artist in the result stays null;
        // a null result gives empty strings for all three.
        if(trackInfo != null)
        {
            activity.trackInfoArtist        = trackInfo.artist;
            activity.trackInfoAlbum         = trackInfo.album;
            activity.trackInfoYear          = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist        = "";
            activity.trackInfoAlbum         = "";
            activity.trackInfoYear          = "";
        }

        activity.trackInfoShoutcast     = "";
        activity.trackInfoDescription   = item.description;

        activity.resetTrackInfoScroll();

        activity.showingTrackInfo       = true;
        // The task is cleared only once all fields and the flag are set, the reverse of the
        // fallback's order.
        activity.clearTrackInfoTask();
        activity.showDialog(2);
    }
}
