/*
 * Mutable cache record of one track url: its state, whether it is kept (pinned) and the downloaded
 * file's name.
 */
package com.brinomex.zike;

// Cache entry of one track url.
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	public String filename;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
