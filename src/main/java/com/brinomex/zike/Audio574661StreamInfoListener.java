/*
 * Handles a stream information fetch for one audio item: success goes to
 * Audio574661.showStreamTrackInfo, while errors -3 and -1 store the given html.
 */
package com.brinomex.zike;

final class Audio574661StreamInfoListener implements Fetcher.FetchListener {
    final Audio574661 outer;
    final AudioItem item;

    Audio574661StreamInfoListener(Audio574661 audio574661, AudioItem audioItem) {
        this.outer = audio574661;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(ShoutcastInfo info) {
        Audio574661.showStreamTrackInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Every other error code is dropped, and lastBadHtml keeps its earlier value.
        if (error == -3 || error == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
