/*
 * Runnable that fills the track-info fields of an Audio574685 screen from the stored item alone:
 * the item's title and description, with artist, album, year and stream text left empty. Before
 * that it removes dialog 3 and clears the pending item and task. After filling the fields it
 * resets the scroll, marks the info as showing and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574685TrackInfoFallback implements Runnable {
    private final Audio574685 audio;
    private final AudioItem item;

    Audio574685TrackInfoFallback(final Audio574685 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio574685.clearPendingItem(this.audio);
        Audio574685.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio574685.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
