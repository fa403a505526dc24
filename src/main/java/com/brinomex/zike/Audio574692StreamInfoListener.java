/*
 * Fetch listener for one AudioItem's stream metadata on Audio574692. A result goes to
 * showStreamTrackInfo, and some errors keep their message as lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574692StreamInfoListener implements Fetcher.FetchListener {

    final Audio574692 audio;

    final AudioItem item;

    Audio574692StreamInfoListener(Audio574692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(ShoutcastInfo shoutcastinfo) {
        Audio574692.showStreamTrackInfo(audio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 are recorded; any other code leaves lastBadHtml unchanged.
        if (i != -3 && i != -1) {
            return;
        }
        else {
            audio.lastBadHtml = s;
            return;
        }
    }
}
