/*
 * Callback that receives a track's tags, fills the Audio574705 screen's track-info fields from the
 * item and those tags, and then opens dialog 2, with dialog 3 closed first.
 */
package com.brinomex.zike;

final class Audio574705TrackInfoListener implements TrackInfoCallback {
   private final Audio574705       outer;
    final AudioItem item;
    Audio574705TrackInfoListener(Audio574705 audio, AudioItem item) {
      outer = audio;
      this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio574705.clearPendingItem(outer);
        outer.trackInfoTitle = this.item.title;
        // A null result gets empty tags. A non-null TrackInfo already turns missing tags into
        // empty strings, so these fields are never set to null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio574705.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio574705.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
