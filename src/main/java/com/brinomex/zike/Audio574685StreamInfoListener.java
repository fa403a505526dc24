/*
 * Passes the result of a stream-metadata fetch back to an Audio574685 screen. On success,
 * Audio574685.showStreamTrackInfo gets the fetched info together with the item given at
 * construction. On failure codes -3 and -1 the returned page is stored in the screen's
 * lastBadHtml, and any other code changes nothing.
 */
package com.brinomex.zike;

final class Audio574685StreamInfoListener implements Fetcher.FetchListener {
    private final Audio574685 audio;
    private final AudioItem item;

    Audio574685StreamInfoListener(final Audio574685 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(final ShoutcastInfo trackMetadata) {
        Audio574685.showStreamTrackInfo(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // only these two failure codes keep the returned page
        switch (n) {
            case -3:
            case -1:
                this.audio.lastBadHtml = lastBadHtml;
            case -2:
            default: {}
        }
    }
}
