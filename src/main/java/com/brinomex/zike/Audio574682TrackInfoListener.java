/*
 * Callback that shows the metadata read for one AudioItem. It discards dialog 3, clears the
 * pending item, takes title and description from the item and artist, album and year from the
 * result, then resets the scroll, marks the info as showing, clears the task reference and calls
 * showDialog(2).
 */
package com.brinomex.zike;

final class Audio574682TrackInfoListener implements TrackInfoCallback
{
    final Audio574682 audio;
    final AudioItem item;

    Audio574682TrackInfoListener(Audio574682 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio574682.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result blanks the three metadata fields, so values from a previously shown track
        // never carry over.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574682.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio574682.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
