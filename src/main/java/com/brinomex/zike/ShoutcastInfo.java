package com.brinomex.zike;

/**
 * Status of a Shoutcast stream server, as read from its 7.html page.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	// Arguments in the order of the 7.html fields.
	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}
}
