/*
 * Forwards a stream metadata result for one AudioItem to Audio574678.showStreamTrackInfo. On
 * errors it keeps the string reported with the error in lastBadHtml, but only for codes -3 and -1.
 */
package com.brinomex.zike;

final class Audio574678StreamInfoListener implements Fetcher.FetchListener {
    final Audio574678 activity;
    final AudioItem item;

    Audio574678StreamInfoListener(Audio574678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(ShoutcastInfo info) {
        Audio574678.showStreamTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = url;
    }
}
