package com.brinomex.zike;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// The device's network state, from the ConnectivityManager.
public final class NetworkUtils
{
	private static ConnectivityManager connectivity;

	private NetworkUtils()
	{
	}

	public static void init(Context context)
	{
		connectivity = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// Connected through an unmetered network (Wi-Fi).
	public static boolean isWifi()
	{
		if (connectivity == null) return true;
		return isOnline() && !connectivity.isActiveNetworkMetered();
	}

	// Connected through any network.
	public static boolean isOnline()
	{
		if (connectivity == null) return true;
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
