package com.ValviRio.SaifNabil;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file EXTRA_FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;

		try
		{
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		FileDownloader.reply(this, "com.ValviRio.SaifNabil.AudioCacheLoader.broadcast." + result, intent);
	}
}
