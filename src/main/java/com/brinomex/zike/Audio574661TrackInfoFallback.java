/*
 * Runnable that shows dialog 2 on Audio574661 with the item's title and description only, every
 * lookup field left as an empty string.
 */
package com.brinomex.zike;

final class Audio574661TrackInfoFallback implements Runnable {
    final Audio574661 outer;
    final AudioItem item;

    Audio574661TrackInfoFallback(Audio574661 audio574661, AudioItem audioItem) {
        this.outer = audio574661;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Pending item and track info task are both cleared here, before any field is written,
        // which is the same end state the listener reaches.
        Audio574661.clearPendingItem(this.outer);
        Audio574661.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio574661.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
