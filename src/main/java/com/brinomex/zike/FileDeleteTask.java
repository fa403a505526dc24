package com.brinomex.zike;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the UI thread, then reports back on it.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
