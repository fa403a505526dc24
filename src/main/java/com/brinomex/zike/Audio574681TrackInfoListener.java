/*
 * Callback that receives metadata read for one AudioItem and shows it in the activity's track info
 * dialog. It discards dialog 3, clears the pending item, and copies the item's title and
 * description plus the result's artist, album and year into the activity. It then resets the
 * scroll, marks the info as showing, clears the task reference and only then calls showDialog(2).
 */
package com.brinomex.zike;

final class Audio574681TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio574681 activity;

    Audio574681TrackInfoListener(Audio574681 audio574681, AudioItem audioitem)
    {
        activity = audio574681;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio574681.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three metadata fields blanked rather than
        // left over from an earlier track.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio574681.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio574681.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
