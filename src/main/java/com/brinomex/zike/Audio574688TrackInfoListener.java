package com.brinomex.zike;

/**
 * Callback that shows the track info dialog once track info has been
 * looked up.
 */
final class Audio574688TrackInfoListener
    implements TrackInfoCallback
{
    // All
    final Audio574688 owner;

    // onTrackInfo
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The parent Audio574688 instance.
     * @param item The item representing the audio track for which to
     *             display track information.
     */
    Audio574688TrackInfoListener(Audio574688 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Show a dialog with track information.
     *
     * @param info The track info, or null if none was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        Audio574688.clearPendingItem(this.owner);
        this.owner.trackTitle = this.item.title;

        // A null info still opens dialog 2; artist, album and year become empty strings instead of
        // null.
        if (info != null)
        {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        }
        else
        {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        // The shoutcast field is always blanked here, since this path only receives a TrackInfo.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio574688.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        // The task is cleared after the fields are set, whereas the fallback clears it first.
        Audio574688.clearTrackInfoTask(this.owner);
        this.owner.showDialog(2);
    }
}
