package com.brinomex.zike;

// The download cache as the screens hold it: AudioCacheService implements it.
public interface CacheBinding
{
}
