/*
 * A Runnable that shows track info built only from the AudioItem. It closes dialog 3 and clears
 * the owner's pending item and task, then sets title and location from the item and leaves the
 * other fields empty. Finally it resets the scroll, flags the info as showing and opens dialog 2.
 */
package com.brinomex.zike;

final class Audio574674TrackInfoFallback
        implements Runnable
{
    final Audio574674 owner;
    final AudioItem item;

    public final void run()
    {
        owner.removeDialog(3);
        Audio574674.clearPendingItem(owner);
        Audio574674.clearTrackInfoTask(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.description;
        Audio574674.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    Audio574674TrackInfoFallback(Audio574674 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
}
