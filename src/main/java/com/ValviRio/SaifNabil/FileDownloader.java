/*
 * Downloads one queued request at a time on the IntentService worker thread, copying the HTTP body
 * to a file in 64 KiB chunks and broadcasting each step locally through reply. onDestroy runs on
 * the main thread and sets stopped, which the copy loop polls to cancel. The audio cache services
 * also send their own results with reply.
 */
package com.ValviRio.SaifNabil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED (the service was stopped mid-download) or ERROR. Every reply carries
 * the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.ValviRio.SaifNabil.FileDownloader.broadcast.";

	/**
	 * Set by onDestroy on the main thread and read by the worker, hence volatile; it is never
	 * reset.
	 */
	private volatile boolean stopped;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	// Sends action to the app's local receivers with the request's extras.
	static void reply(Context context, String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can match a reply to the request that
		// caused it.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		HttpURLConnection connection = null;

		reply(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any code but 200, even another 2xx, becomes ERROR with the code and reason as its
			// message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the lower-cased media type is compared: "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg", so the listed types must be lower case to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable MIME type " + type);
			// total is -1 when the server sends no length, and PROGRESS passes it on unchanged.
			long total = connection.getContentLengthLong(), progress = 0;
			byte[] buffer = new byte[65536];
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// Polled after each read, so the chunk read when the stop came is not written.
					if (stopped)
						break;
					out.write(buffer, 0, n);
					progress += n;
					reply(this, BROADCAST_PREFIX + "PROGRESS", new Intent(intent)
							.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress)
							.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
				}
			}
			if (stopped)
			{
				file.delete();
				reply(this, BROADCAST_PREFIX + "CANCELLED", intent);
			}
			else
				reply(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
		}
		catch (IOException e)
		{
			// The partly written file is removed on every IOException path, including failures
			// before it was opened.
			file.delete();
			reply(this, BROADCAST_PREFIX + "ERROR", intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
