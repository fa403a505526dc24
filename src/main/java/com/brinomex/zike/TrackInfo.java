package com.brinomex.zike;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; the strings are never null.
 */
public class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo(null, null, null);

	public final String artist;
	public final String album;
	public final String year;

	private TrackInfo(String artist, String album, String year)
	{
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
	}

	// Reads the tags of a retriever whose data source is set.
	TrackInfo(MediaMetadataRetriever retriever)
	{
		this((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ?
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	public static TrackInfo empty()
	{
		return EMPTY;
	}
}
