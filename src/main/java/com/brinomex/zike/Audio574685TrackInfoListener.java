/*
 * Receives the result of a track lookup and turns it into the track-info dialog of an Audio574685
 * screen. It removes progress dialog 3 and clears the pending item. Title and description come
 * from the stored item. Artist, album and year come from the result, or are set to empty strings
 * when the result is null. The stream text is always emptied. The scroll is then reset and the
 * task reference cleared, and only after all fields are set does dialog 2 open.
 */
package com.brinomex.zike;

final class Audio574685TrackInfoListener implements TrackInfoCallback {
    private final Audio574685 audio;
    private final AudioItem item;

    Audio574685TrackInfoListener(final Audio574685 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio574685.clearPendingItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio574685.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio574685.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
