/*
 * Runnable used when richer metadata can't be read: it discards dialog 3, clears the pending item
 * and task, and fills the info fields from the item alone, blanking artist, album, year and stream
 * text. It then resets the scroll, marks the info as showing and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574682TrackInfoFallback
    implements Runnable
{
    final Audio574682 audio;
    final AudioItem item;

    Audio574682TrackInfoFallback(Audio574682 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio574682.clearPendingItem(audio);
        Audio574682.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574682.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
