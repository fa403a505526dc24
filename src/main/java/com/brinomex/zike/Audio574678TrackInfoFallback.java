/*
 * A Runnable that shows Audio574678's track info dialog using only what the AudioItem holds. It
 * first closes dialog 3 and clears the pending item and task. It then sets title and description
 * from the item, blanks artist, album, year and shoutcast text, resets the scroll, marks the info
 * as showing and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574678TrackInfoFallback implements Runnable {
    final Audio574678 activity;
    final AudioItem item;

    Audio574678TrackInfoFallback(Audio574678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio574678.clearPendingItem(this.activity);
        Audio574678.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio574678.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
