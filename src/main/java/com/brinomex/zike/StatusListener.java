package com.brinomex.zike;

// Told by AudioCacheMap each time a track's cache state is set.
public interface StatusListener
{
	/**
	 * Receives the track's key and the state just set for it.
	 */
	void onStatusChanged(String key, CacheItem.CacheState state);
}
