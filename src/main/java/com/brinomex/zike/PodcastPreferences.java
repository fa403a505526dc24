/*
 * Reports STREAM as the player type for any context.
 */
package com.brinomex.zike;

import android.content.Context;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	// Remote tracks are streamed.
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
