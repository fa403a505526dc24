package com.brinomex.zike;

import java.util.Locale;

// Formats a play time as m:ss, or h:mm:ss from one hour.
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(int millis)
	{
		int seconds = millis / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
