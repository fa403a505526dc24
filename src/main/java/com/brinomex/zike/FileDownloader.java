/*
 * Downloads one url per intent on the IntentService's single worker thread. It writes into a
 * ".part" file and renames that into place only after the whole body has arrived. A cancel is
 * marked in onStartCommand, ahead of the queue, so a download of that url that is running or
 * queued sees it at once. Every download request ends in one of DOWNLOADED, CANCELLED or ERROR,
 * each carrying the request's extras, with DOWNLOADING and PROGRESS sent before it.
 */
package com.brinomex.zike;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads extra.FROM_URI to extra.TO_PATH, one at a time, telling its progress by local broadcasts.
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.brinomex.zike.FileDownloader.action.CANCEL";

	// urls cancelled: marked at once, cleared when the cancel intent, queued behind their downloads, comes up
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The mark is made here, on the main thread, because the worker thread may be busy with
		// the very download being cancelled.
		if (intent != null && CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.brinomex.zike.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra("com.brinomex.zike.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction()))
		{
			cancelled.remove(fromUri);
			return;
		}
		File file = new File(intent.getStringExtra("com.brinomex.zike.extra.TO_PATH"));
		File part = new File(file.getPath() + ".part");
		// This is the default outcome: a target file already present without OVERWRITE counts as
		// downloaded and is not fetched.
		Intent result = broadcast("DOWNLOADED", intent);
		// A url cancelled before its turn is never fetched.
		if (cancelled.contains(fromUri))
		{
			result = broadcast("CANCELLED", intent);
		}
		else if (!file.exists() || intent.getBooleanExtra("com.brinomex.zike.extra.OVERWRITE", false))
		{
			send(broadcast("DOWNLOADING", intent));
			try
			{
				// After a cancel mid-transfer, the target file is left untouched and only the
				// partial file is written.
				if (!fetch(intent, fromUri, part))
					result = broadcast("CANCELLED", intent);
				else if (!part.renameTo(file))
					throw new IOException("cannot write " + file);
			}
			catch (IOException e)
			{
				result = broadcast("ERROR", intent).putExtra("com.brinomex.zike.extra.ERROR_MESSAGE", e.toString());
			}
			// This removes the partial file after a cancel or error; after a successful rename it
			// no longer exists.
			part.delete();
		}
		send(result);
	}

	// false when cancelled
	private boolean fetch(Intent intent, String fromUri, File part) throws IOException
	{
		URLConnection connection = new URL(fromUri).openConnection();
		connection.setRequestProperty("Accept", intent.getStringExtra("com.brinomex.zike.extra.ACCEPT_HEADER"));
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
		{
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brinomex.zike.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null)
			{
				for (String mimeType : unacceptable)
				{
					// The match is by prefix: "text/" in the list rejects "text/html;
					// charset=utf-8". This happens before any byte is read.
					if (type.startsWith(mimeType))
						throw new IOException("unacceptable content type " + type);
				}
			}
			// The length is -1 when the server sends none, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// reported starts at 0, so the first chunk always sends PROGRESS; later ones are sent
			// at most every 500 ms.
			long reported = 0;
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				// The cancel check runs once per chunk of up to 8192 bytes, so a cancel is noticed
				// at the next read.
				if (cancelled.contains(fromUri))
					return false;
				out.write(buffer, 0, n);
				bytes += n;
				if (System.currentTimeMillis() - reported >= 500)
				{
					reported = System.currentTimeMillis();
					send(broadcast("PROGRESS", intent).putExtra("com.brinomex.zike.extra.PROGRESS_BYTES", bytes)
							.putExtra("com.brinomex.zike.extra.TOTAL_BYTES", total));
				}
			}
		}
		return true;
	}

	// a broadcast carrying all the start extras
	private static Intent broadcast(String name, Intent intent)
	{
		return new Intent("com.brinomex.zike.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
