/*
 * Handles a stream information fetch for one audio item: success goes to
 * Audio574662.showStreamTrackInfo, and errors -3 or -1 store the html in lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574662StreamInfoListener implements Fetcher.FetchListener
{
    final Audio574662 audio;
    final AudioItem item;

    Audio574662StreamInfoListener(Audio574662 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(ShoutcastInfo trackmetadata)
    {
        Audio574662.showStreamTrackInfo(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Other codes leave lastBadHtml as it was.
        if (code == -3 || code == -1)
            audio.lastBadHtml = html;
    }
}
