/*
 * Runnable that opens Audio574692's dialog 2 for an item without fetched metadata. Dialog 3 is
 * removed and the pending item and task are cleared. Title and description come from the item, the
 * remaining fields are blanked and the scroll is reset before the dialog shows.
 */
package com.brinomex.zike;

final class Audio574692TrackInfoFallback implements Runnable {

    final Audio574692 audio;

    final AudioItem item;

    Audio574692TrackInfoFallback(Audio574692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio574692.clearPendingItem(audio);
        Audio574692.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574692.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
