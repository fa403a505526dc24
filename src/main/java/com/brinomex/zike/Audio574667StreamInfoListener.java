/*
 * Handles a stream information fetch for one audio item: success goes to
 * Audio574667.showStreamTrackInfo, and the two error statuses below store the content in
 * lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574667StreamInfoListener implements Fetcher.FetchListener {
    final Audio574667 activity;
    final AudioItem item;

    Audio574667StreamInfoListener(Audio574667 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction is passed along with the fetched info.
        Audio574667.showStreamTrackInfo(activity, item, shoutcastInfo);
    }

    @Override
    public final void onError(String htmlContent, int errorStatus) {
        // Only error statuses -3 and -1 keep the returned content.
        if (errorStatus == -3 || errorStatus == -1)
            activity.lastBadHtml = htmlContent;
    }

}
