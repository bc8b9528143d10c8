package com.ValviRio.SaifNabil;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED records EXTRA_KEY as downloaded at EXTRA_PATH in the map of the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (the registered one, else the one in the file), saves that file and
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = "com.ValviRio.SaifNabil.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "ERROR";

		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
				map = AudioCacheMap.load(this, filename);
			map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		FileDownloader.reply(this, "com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast." + result, intent);
	}
}
