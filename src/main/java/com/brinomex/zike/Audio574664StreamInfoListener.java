/*
 * Handles a stream information fetch for one audio item: success calls showStreamTrackInfo on the
 * Audio574664 instance, and errors -3 or -1 store the given html.
 */
package com.brinomex.zike;

final class Audio574664StreamInfoListener implements Fetcher.FetchListener
{
    final Audio574664      activity;
    final AudioItem                                 item;


    Audio574664StreamInfoListener(final Audio574664 activity, final AudioItem item) {

        this.activity   = activity;
        this.item       = item;
    }

    @Override
    public void onFetched(final ShoutcastInfo trackMetadata)
    {
        activity.showStreamTrackInfo(item, trackMetadata);
    }

    @Override
    public void onError(final String badHtml, final int errorCode) {

        // There is no default case, so every other code falls out of the switch and lastBadHtml is
        // untouched.
        switch(errorCode) {

            case -3:
            case -1:
                activity.lastBadHtml = badHtml;
                break;
        }

    }
}
