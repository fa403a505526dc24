package com.brinomex.zike;

final class Audio574674Closure16
        implements HttpTrackInfoTask.LoadListener
{
    final Audio574674 owner;
    final AudioItem item;

    @Override
    public final void onPlaylistLoaded(TrackMetadata trackMetadata)
    {
        Audio574674.access$3300(owner, item, trackMetadata);
    }
    
    @Override
    public final void onLoadFailed(String response, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1)){
            owner.lastBadHtml = response;
        }
    }
    
    Audio574674Closure16(Audio574674 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
}
