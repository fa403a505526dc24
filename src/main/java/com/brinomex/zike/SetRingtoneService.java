/*
 * IntentService that reads an AudioItem, a folder and a ringtone type from its intent. It copies
 * the track from the app's assets or its URL into a Ringtones subfolder of shared storage,
 * registers the copy with the media store and makes it the default sound of that type. Each run
 * ends with a local broadcast whose action reports success (RINGTONE_SET) or failure (ERROR).
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track to shared storage and makes it the ringtone, notification or alarm sound.
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.brinomex.zike.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.brinomex.zike.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.brinomex.zike.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless a media store uri is obtained, so a caught exception or a null insert
		// result reports failure.
		String result = "com.brinomex.zike.SetRingtoneService.ERROR";
		try
		{
			// The last path segment names the copy and supplies the extension for the MIME type.
			// An unknown extension gives a null MIME type.
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// At most one flag is true: TYPE_NOTIFICATION, for example, sets only IS_NOTIFICATION.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			// Asset items give their path relative to the folder inside the assets; other items
			// are read straight from their URL.
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
			// The copy goes to Ringtones/<folder>/: written through the media store from Android 10, as a file before.
			Uri uri = null;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= 29)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/" + folder);
				// From API 29 the row is inserted first, so that its uri can be opened for
				// writing. A null uri closes the input and fails through the catch.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
				{
					in.close();
					throw new IOException("Media store insert failed");
				}
				out = getContentResolver().openOutputStream(uri);
			}
			else
			{
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), folder);
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			}
			finally
			{
				in.close();
				out.close();
			}
			// A null uri here can only come from the branch before API 29. That row is inserted
			// after the file is written, using its DATA path.
			if (uri == null)
			{
				String path = values.getAsString(MediaStore.MediaColumns.DATA);
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
			}

			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "com.brinomex.zike.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (IOException | SecurityException e)
		{
			e.printStackTrace();
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
