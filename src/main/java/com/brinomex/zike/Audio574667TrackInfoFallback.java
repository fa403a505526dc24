/*
 * Runnable that shows Audio574667's DIALOG_TRACK_INFO with the item's own title and description,
 * setting artist, album, year and shoutcast to empty strings.
 */
package com.brinomex.zike;

final class Audio574667TrackInfoFallback implements Runnable {
    final Audio574667 activity;
    final AudioItem item;

    Audio574667TrackInfoFallback(Audio574667 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Replace the wait dialog (3) by the track info dialog (2).
        activity.removeDialog(Audio574667.DIALOG_GETTING_TRACK_INFO);
        // Pending item and task are cleared before any field is written; the listener instead
        // clears the task after setting showingTrackInfo.
        Audio574667.clearPendingItem(activity);
        Audio574667.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio574667.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio574667.DIALOG_TRACK_INFO);
    }

}
