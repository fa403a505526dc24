package com.brinomex.zike;

/**
 * Receives the tags of a track on the UI thread (null: none).
 */
public interface TrackInfoCallback
{
	/**
	 * Implementations must handle null. The track-info listeners blank the artist, album and year
	 * fields then.
	 */
	void onTrackInfo(TrackInfo info);
}
