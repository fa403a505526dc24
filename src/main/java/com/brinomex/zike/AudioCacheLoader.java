/*
 * Runs on the IntentService worker thread. It loads the saved cache map named by extra.FILENAME
 * and registers it with AudioCacheService. It then reports LOADED, FILE_NOT_FOUND or ERROR as a
 * local broadcast that carries the request's extras back to the caller.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the cache map saved in the private file extra.FILENAME and hands it to AudioCacheService.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.brinomex.zike.extra.FILENAME");
		String result;
		try
		{
			AudioCacheService.putCache(name, AudioCacheMap.load(this, name));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from CacheState.valueOf when the file holds an
			// unknown state name.
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brinomex.zike.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
