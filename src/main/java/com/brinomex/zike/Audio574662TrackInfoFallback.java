/*
 * Runnable that removes dialog 3, clears Audio574662's pending item and task, and shows dialog 2
 * with just the item's title and description.
 */
package com.brinomex.zike;

final class Audio574662TrackInfoFallback implements Runnable
{
    final Audio574662 audio;
    final AudioItem item;

    Audio574662TrackInfoFallback(Audio574662 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio574662.clearPendingItem(audio);
        Audio574662.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // Lookup fields get empty strings rather than null, the same values the listener uses for
        // a null result.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574662.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
