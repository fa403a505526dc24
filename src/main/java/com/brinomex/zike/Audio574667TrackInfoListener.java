package com.brinomex.zike;

/**
 * Callback that turns a track lookup result into Audio574667's track info fields and shows
 * DIALOG_TRACK_INFO in place of DIALOG_GETTING_TRACK_INFO.
 */
final class Audio574667TrackInfoListener implements TrackInfoCallback {
    final Audio574667 activity;
    final AudioItem item;

    Audio574667TrackInfoListener(Audio574667 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replace the wait dialog (3) by the track info dialog (2).
        activity.removeDialog(Audio574667.DIALOG_GETTING_TRACK_INFO);
        Audio574667.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        // A non-null result supplies artist, album and year as they are; a null one yields empty
        // strings, e.g. a null result for item "Intro" shows title "Intro" with three blanks.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast stays blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio574667.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio574667.clearTrackInfoTask(activity);
        activity.showDialog(Audio574667.DIALOG_TRACK_INFO);
    }

}
