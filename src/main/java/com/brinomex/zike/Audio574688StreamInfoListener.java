package com.brinomex.zike;

/**
 * Load listener for a Fetcher.
 */
final class Audio574688StreamInfoListener
    implements Fetcher.FetchListener
{
    // All methods
    final Audio574688 owner;

    // onLoaded
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param item Value to set on field item.
     */
    Audio574688StreamInfoListener(Audio574688 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Event handler for a successful load.
     *
     * @param metadata The loaded ShoutcastInfo.
     */
    @Override
    public final void onFetched(ShoutcastInfo metadata)
    {
        Audio574688.showStreamTrackInfo(this.owner, this.item, metadata);
    }

    /**
     * Event handler for load errors.
     *
     * @param error The error string.
     * @param code The error code.
     */
    @Override
    public final void onError(
            String error,
            int code)
    {
        // Codes -3 and -1 both store the error text in lastBadUrl; any other code is ignored.
        switch (code)
        {
            case -3:
            {
                // There is no break here, so -3 runs on into the -1 case, which writes the same
                // value again.
                this.owner.lastBadUrl = error;
            }
            case -1:
            {
                this.owner.lastBadUrl = error;
            }
            default:
            {
                break;
            }
        }
    }
}
