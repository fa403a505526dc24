/*
 * Receives a stream information fetch for one audio item, passing successes to Audio574657 and
 * recording the URL of certain failures on it.
 */
package com.brinomex.zike;

final class Audio574657StreamInfoListener
implements Fetcher.FetchListener
{
    final Audio574657 audio;
    final AudioItem audioItem;

    Audio574657StreamInfoListener(Audio574657 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFetched(ShoutcastInfo shoutcastInfo) {
        Audio574657.showStreamTrackInfo(this.audio, this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Any code but -3 or -1 returns at once, leaving lastFailedUrl unchanged.
        if (code != -3 && code != -1) {
            return;
        }
        this.audio.lastFailedUrl = url;
    }
}
