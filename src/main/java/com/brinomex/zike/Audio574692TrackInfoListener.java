/*
 * Callback that takes a TrackInfo lookup for one AudioItem and shows it on Audio574692. Dialog 3
 * is removed and the track-info fields are filled from the item and the result. Dialog 2 is shown
 * last, once every field is set. A null result still opens it, with empty artist, album and year
 * rather than values left from an earlier item.
 */
package com.brinomex.zike;

final class Audio574692TrackInfoListener implements TrackInfoCallback {

    final Audio574692 audio;

    final AudioItem item;

    Audio574692TrackInfoListener(Audio574692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo lastFetchedTrackInfo) {
        audio.removeDialog(3);
        Audio574692.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        if (lastFetchedTrackInfo != null) {
            audio.trackInfoArtist = lastFetchedTrackInfo.artist;
            audio.trackInfoAlbum = lastFetchedTrackInfo.album;
            audio.trackInfoYear = lastFetchedTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574692.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio574692.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
