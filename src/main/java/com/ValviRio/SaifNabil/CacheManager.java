package com.ValviRio.SaifNabil;

/**
 * A cache of audio files, with a listener that is told of each item's status changes.
 */
public interface CacheManager
{
	interface CacheStatusListener
	{
		void onStatusChanged(String filename, CacheItem.Status status);
	}
}
