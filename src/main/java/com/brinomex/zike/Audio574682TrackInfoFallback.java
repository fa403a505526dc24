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
        Audio574682.access$5300(audio);
        Audio574682.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio574682.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
