/*
 * Takes a TrackInfo result for one AudioItem and switches the owner from dialog 3 to dialog 2.
 * Title and location always come from the item, and artist, album and year come from the result.
 * The pending item is cleared first, while the task reference is dropped only just before dialog 2
 * opens.
 */
package com.brinomex.zike;

final class Audio574674TrackInfoListener
        implements TrackInfoCallback
{
    final Audio574674 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio574674.clearPendingItem(owner);
        owner.infoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings,
        // and the comment is always empty on this path.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.description;
        Audio574674.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio574674.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
    
    Audio574674TrackInfoListener(Audio574674 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
}
