/*
 * Saves the in-memory cache map on a worker thread while the service runs in the foreground. The
 * result, SAVED, ERROR or CANCELLED, goes out as a local broadcast with the request's extras, so a
 * receiver can tell which file it concerns.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes AudioCacheService's map of extra.FILENAME to that private file (cancelled when there is no such map).
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The download-icon notification keeps the service in the foreground while the file is
		// written. It uses the same notification id as AudioCacheUpdater.
		startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		String result = "CANCELLED";
		if (map != null)
		{
			try
			{
				map.save(this, name);
				result = "SAVED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brinomex.zike.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
