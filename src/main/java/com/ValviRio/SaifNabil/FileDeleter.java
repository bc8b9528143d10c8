package com.ValviRio.SaifNabil;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onDeleteFinished(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (callback != null)
			callback.onDeleteFinished(result);
	}
}
