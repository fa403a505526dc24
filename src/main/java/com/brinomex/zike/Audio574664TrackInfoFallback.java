/*
 * Runnable that shows dialog 2 on Audio574664 with the item's title and description and blank
 * artist, album, year and shoutcast.
 */
package com.brinomex.zike;

final class Audio574664TrackInfoFallback implements Runnable {

    final Audio574664      activity;
    final AudioItem                                 item;


    Audio574664TrackInfoFallback(final Audio574664 activity, final AudioItem item) {

        this.activity   = activity;
        this.item       = item;
    }

    @Override
    public void run() {

        activity.removeDialog(3);
        // Pending item and task are cleared through instance methods before the fields are
        // written, while the listener clears the task only at the end.
        activity.clearPendingItem();
        activity.clearTrackInfoTask();

        activity.trackInfoTitle         = item.title;
        activity.trackInfoArtist        = "";
        activity.trackInfoAlbum         = "";
        activity.trackInfoYear          = "";
        activity.trackInfoShoutcast     = "";
        activity.trackInfoDescription   = item.description;

        activity.resetTrackInfoScroll();

        activity.showingTrackInfo       = true;
        activity.showDialog(2);
    }
}
