/*
 * Two ways of playing a track; PodcastPreferences always returns STREAM.
 */
package com.brinomex.zike;

public enum PlayerType
{
	STREAM, DOWNLOAD
}
