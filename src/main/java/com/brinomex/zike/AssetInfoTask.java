/*
 * Reads the tags of an audio asset on a background thread with MediaMetadataRetriever and hands
 * the resulting TrackInfo to the callback on the UI thread. Only the first descriptor passed to
 * execute is used.
 */
package com.brinomex.zike;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Reads the tags of an asset in the background; a failure gives an empty TrackInfo.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The start offset and length pick the asset's bytes out of the file the descriptor
			// points into.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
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
				// The retriever and descriptor are freed on both the success and the failure path.
				// A close failure is ignored, so the result still returns.
				retriever.release();
				fds[0].close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// onPostExecute runs on the UI thread, so the callback may touch views.
		callback.onTrackInfo(info);
	}
}
