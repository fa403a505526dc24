/*
 * Callback that fills Audio574662's track info fields from a lookup result and the item, then
 * shows dialog 2 after removing dialog 3.
 */
package com.brinomex.zike;

final class Audio574662TrackInfoListener implements TrackInfoCallback
{
    final Audio574662 audio;
    final AudioItem item;

    Audio574662TrackInfoListener(Audio574662 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio574662.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result takes the same blank values as the fallback, so both paths show title and
        // description with empty artist, album and year.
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
        // Shoutcast is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574662.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio574662.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
