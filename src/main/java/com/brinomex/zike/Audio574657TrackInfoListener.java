/*
 * Callback that turns a track lookup result into Audio574657's track info fields and shows dialog
 * 2 after removing dialog 3.
 */
package com.brinomex.zike;

final class Audio574657TrackInfoListener
implements TrackInfoCallback {
    final Audio574657 audio;
    final AudioItem audioItem;

    Audio574657TrackInfoListener(Audio574657 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio574657.clearPendingItem(this.audio);
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year; for example a null result for an item
        // titled "Intro" leaves title "Intro" and the three others as empty strings.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is blank on this path whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        Audio574657.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio574657.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
