/*
 * Runnable that fills Audio574657's track info fields from the audio item alone and shows dialog
 * 2, leaving artist, album, year and shoutcast blank.
 */
package com.brinomex.zike;

final class Audio574657TrackInfoFallback
implements Runnable {
    final Audio574657 audio;
    final AudioItem audioItem;

    Audio574657TrackInfoFallback(Audio574657 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Both the pending item and the track info task are cleared before any field is written,
        // unlike the listener, which clears the task last.
        Audio574657.clearPendingItem(this.audio);
        Audio574657.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        Audio574657.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
