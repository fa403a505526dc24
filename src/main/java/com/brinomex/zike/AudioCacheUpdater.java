/*
 * Records a finished download in a cache map on a foreground worker thread and writes that map
 * back to its file. The map AudioCacheService holds in memory is used first, so the edit also
 * reaches that map's status listener. Only when no such map exists is it read from its file. The
 * outcome goes out as SAVED, CANCELLED or ERROR with the request's extras.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Marks a track downloaded (extra.KEY, file extra.PATH) in a cache map that is not the current one
// (extra.AUDIO_CACHE_FILENAME: in memory, else its file) and saves it; cancelled when that map doesn't exist.
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.brinomex.zike.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brinomex.zike.extra.KEY");
		String result;
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(name);
			if (map == null)
				map = AudioCacheMap.load(this, name);
			map.setCached(key, true);
			// Only the file's name is stored; getFilePath later rebuilds the full path inside the
			// cache directory.
			map.setFilename(key, new File(intent.getStringExtra("com.brinomex.zike.extra.PATH")).getName());
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, name);
			result = "SAVED";
		}
		catch (FileNotFoundException e)
		{
			// load throws this when the map was never saved, so there is nothing to update.
			result = "CANCELLED";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from an unknown state name in the saved file.
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brinomex.zike.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
