package com.brinomex.zike;

/**
 * A running track-info task, kept by a screen so that it can cancel it.
 */
public interface TrackInfoTask
{
	boolean cancel(boolean mayInterrupt);
}
