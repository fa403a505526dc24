package com.brinomex.zike;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (an outside service, not rebuilt here): lets the screens' calls run.
 * load() shows no banner and reset() does nothing.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void load(Activity activity, LinearLayout layout)
	{
	}

	public static void reset()
	{
	}
}
