package com.brinomex.zike;

final class TrackLoadListener implements HttpTrackInfoTask.LoadListener
{
    final Audio574664      activity;
    final AudioItem                                 item;


    TrackLoadListener(final Audio574664 activity, final AudioItem item) {

        this.activity   = activity;
        this.item       = item;
    }

    @Override
    public void onLoaded(final TrackMetadata trackMetadata)
    {
        activity.onTrackMetadataLoaded(item, trackMetadata);
    }

    @Override
    public void onError(final String badHtml, final int errorCode) {

        switch(errorCode) {

            case -3:
            case -1:
                activity.lastBadHtml = badHtml;
                break;
        }

    }
}
