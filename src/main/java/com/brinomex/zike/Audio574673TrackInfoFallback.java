/*
 * Runnable that shows track info built only from the captured item. It closes dialog 3, clears the
 * pending item and task, and takes title and description from the item while emptying artist,
 * album, year and Shoutcast text. It then resets the scroll, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.brinomex.zike;

final class Audio574673TrackInfoFallback
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio574673.clearPendingItem(outer);
		Audio574673.clearTrackInfoTask(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio574673.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio574673 outer;
	final AudioItem audioItem;

	Audio574673TrackInfoFallback(Audio574673 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}
}
