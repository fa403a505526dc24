/*
 * Fetches and parses a Shoutcast server's status page off the UI thread. It reads at most 16 KB,
 * takes the text between <body> and </body>, and splits it into six integers and a free-text last
 * field. Every failure path reports a code through onError and then returns ShoutcastInfo.empty()
 * as the result.
 */
package com.brinomex.zike;

import android.os.AsyncTask;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a Shoutcast stream server in the background.
 * Errors go to onError on the worker thread (-1 malformed page, -2 I/O, -3 bad URL);
 * onFetched always follows on the UI thread.
 */
public class Fetcher extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask
{
	public interface FetchListener
	{
		void onFetched(ShoutcastInfo info);
		void onError(String url, int errorCode);
	}

	private FetchListener listener;

	public Fetcher(FetchListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		String url = urls[0];
		int errorCode = -1;
		try
		{
			String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
			HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// Shoutcast servers send the page (not the stream) only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Reading stops once the 16384-byte buffer is full, so a longer page is cut off there.
			byte[] buffer = new byte[16384];
			int length = 0;
			try
			{
				InputStream in = connection.getInputStream();
				int count;
				while ((length < buffer.length) && ((count = in.read(buffer, length, buffer.length - length)) >= 0)) length += count;
			}
			finally
			{
				connection.disconnect();
			}
			String page = new String(buffer, 0, length, "UTF-8");
			int start = page.indexOf("<body>");
			int end = page.indexOf("</body>", start);
			if ((start >= 0) && (end >= 0))
			{
				// The limit of 7 keeps commas in the last field: "10,1,20,100,15,128,Artist, Song"
				// gives fields[6] = "Artist, Song".
				String[] fields = page.substring(start + 6, end).split(",", 7);
				// A page with fewer fields, or without a body, falls through with errorCode still
				// -1.
				if (fields.length == 7)
				{
					return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
							Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
							Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
				}
			}
		}
		catch (NumberFormatException e)
		{
			errorCode = -1;
		}
		catch (MalformedURLException e)
		{
			errorCode = -3;
		}
		catch (IOException e)
		{
			errorCode = -2;
		}
		if (listener != null) listener.onError(url, errorCode);
		return ShoutcastInfo.empty();
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (listener != null) listener.onFetched(info);
	}

	@Override
	protected void onCancelled(ShoutcastInfo info)
	{
		// After a cancel, onPostExecute is not called. Dropping the listener also skips an onError
		// the worker has not yet made.
		listener = null;
	}
}
