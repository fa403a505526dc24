/*
 * Callback that removes dialog 3, fills Audio574661's track info fields from a lookup result and
 * the item, and shows dialog 2.
 */
package com.brinomex.zike;

final class Audio574661TrackInfoListener implements TrackInfoCallback {
    final Audio574661 outer;
    final AudioItem item;

    Audio574661TrackInfoListener(Audio574661 audio574661, AudioItem audioItem) {
        this.outer = audio574661;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio574661.clearPendingItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A non-null result copies its three fields as they are, so artist "A", album "B" and year
        // "Y" appear unchanged; a null result gives empty strings.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast text is always blank from this callback.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio574661.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Audio574661.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
