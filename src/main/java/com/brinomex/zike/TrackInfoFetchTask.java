/*
 * Runs MediaMetadataRetriever on the AsyncTask worker thread for the first URL given to execute,
 * builds a TrackInfo from its tags, and hands the result to the callback on the UI thread in
 * onPostExecute.
 */
package com.brinomex.zike;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL in the background; a failure gives an empty TrackInfo.
 */
public class TrackInfoFetchTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask
{
	private final TrackInfoCallback callback;

	public TrackInfoFetchTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only urls[0] is read, with an empty header map.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			try
			{
				// Runs on success and failure; its IOException is swallowed so it cannot replace
				// the result.
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
