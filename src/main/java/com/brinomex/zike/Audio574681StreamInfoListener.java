/*
 * Receives the result of a stream-info fetch for one AudioItem on behalf of an Audio574681
 * activity. A successful ShoutcastInfo goes to the activity's static showStreamTrackInfo. A
 * failure with one of two codes stores the returned string in the activity's lastBadHtml.
 */
package com.brinomex.zike;

final class Audio574681StreamInfoListener implements Fetcher.FetchListener {
    final AudioItem item;
    final Audio574681 activity;

    Audio574681StreamInfoListener(Audio574681 audio574681, AudioItem audioitem)
    {
        activity = audio574681;
        item = audioitem;
    }

    @Override
    public final void onFetched(ShoutcastInfo shoutcastinfo)
    {
        Audio574681.showStreamTrackInfo(activity, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the returned page only for error codes -3 and -1
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
