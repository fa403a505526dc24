/*
 * Shows the track info dialog for one item using only its own title and description, with artist,
 * album, year and shoutcast all set to empty strings.
 */
package com.brinomex.zike;

final class Audio574688TrackInfoFallback implements Runnable
{
    // All methods
    final Audio574688 owner;

    // run
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param item
     *     Value to set on field item.
     */

    Audio574688TrackInfoFallback(Audio574688 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }


    /**
     * Display track information for the item.
     */

    @Override
    public final void run()
    {
        // Dialog 3 is closed and the pending item and task are cleared first, before any field is
        // written.
        this.owner.removeDialog(3);
        Audio574688.clearPendingItem(this.owner);
        Audio574688.clearTrackInfoTask(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio574688.resetTrackInfoScroll(this.owner);
        // The flag is set before showDialog(2), so it is already true when the dialog is
        // requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
