package com.brinomex.zike;

import java.util.concurrent.atomic.AtomicInteger;

// Unique ids within the process (PendingIntent request codes).
public final class IdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return nextId.getAndIncrement();
	}
}
