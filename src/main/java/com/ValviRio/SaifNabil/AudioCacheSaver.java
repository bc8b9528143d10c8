package com.ValviRio.SaifNabil;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name, then broadcasts
 * SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Services started with startForegroundService must enter the foreground.
	static void showNotification(Service service)
	{
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";

		try
		{
			if (map != null)
			{
				map.save(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		FileDownloader.reply(this, "com.ValviRio.SaifNabil.AudioCacheSaver.broadcast." + result, intent);
	}
}
