/*
 * Runnable that opens Audio574691's dialog 2 for an item without fetched metadata. Dialog 3 is
 * removed, the pending item and task are cleared, title and description come from the item, the
 * other fields are blanked and the scroll is reset.
 */
package com.brinomex.zike;

final class Audio574691TrackInfoFallback
	implements Runnable
{
	final AudioItem item;
	
	final Audio574691 outer;
	
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio574691.clearPendingItem(outer);
        Audio574691.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio574691.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

	Audio574691TrackInfoFallback(Audio574691 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
}
