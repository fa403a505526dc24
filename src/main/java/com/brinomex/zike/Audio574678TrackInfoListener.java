/*
 * Copies a TrackInfo result for one AudioItem into Audio574678's track info fields and switches
 * from dialog 3 to dialog 2. The pending item is cleared at the start, while the task reference is
 * dropped only just before dialog 2 opens, after all fields and the showing flag are set.
 */
package com.brinomex.zike;

final class Audio574678TrackInfoListener implements TrackInfoCallback {
    final Audio574678 activity;
    final AudioItem item;

    Audio574678TrackInfoListener(Audio574678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio574678.clearPendingItem(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        // A null result is allowed: the dialog still opens, with artist, album and year blank.
        // Title and description always come from the item, and the shoutcast text is always blank
        // here.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio574678.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio574678.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
