/*
 * Hands the result of a stream metadata fetch for one AudioItem to
 * Audio574674.showStreamTrackInfo. On an error, it stores the response text in owner.lastBadHtml,
 * but only for codes -3 and -1; every other code is ignored.
 */
package com.brinomex.zike;

final class Audio574674StreamInfoListener
        implements Fetcher.FetchListener
{
    final Audio574674 owner;
    final AudioItem item;

    @Override
    public final void onFetched(ShoutcastInfo trackMetadata)
    {
        Audio574674.showStreamTrackInfo(owner, item, trackMetadata);
    }
    
    @Override
    public final void onError(String response, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1)){
            owner.lastBadHtml = response;
        }
    }
    
    Audio574674StreamInfoListener(Audio574674 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
}
