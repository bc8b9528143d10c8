/*
 * Keeps one current cache map of audio items keyed by source URI and drives background services
 * that download files, load and save cache files, and record downloads in other cache files. Their
 * results arrive as local broadcasts, which update item status and are relayed to clients under
 * this service's own broadcast actions. Maps are kept in a static filename-to-map registry, so a
 * loaded or merged map can be adopted as the current one. Each started download adds one to
 * activeDownloads and puts the service in the foreground. When the count falls back to zero, the
 * cache is saved if it changed since the last save, and the notification is removed.
 * pendingLoadFilename and pendingSaveFilename hold the load and save in flight, so results for
 * other names are ignored.
 */
package com.ValviRio.SaifNabil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This is a self-managing service that can download, save, load, and update
// audio files.

public class AudioCacheService extends Service implements CacheManager
{
	// Actions
	static final String ACTION_START	 	= "com.ValviRio.SaifNabil.AudioCache.action.START";
	/**
	 * Start actions handled by onStartCommand: SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE each
	 * call a method, while START and SET_ITEM are accepted and do nothing.
	 */
	static final String ACTION_SAVE_CACHE	= "com.ValviRio.SaifNabil.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE	= "com.ValviRio.SaifNabil.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SET_ITEM		= "com.ValviRio.SaifNabil.AudioCache.action.SET_ITEM";
	static final String ACTION_DOWNLOAD		= "com.ValviRio.SaifNabil.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE		= "com.ValviRio.SaifNabil.AudioCache.action.DELETE";

	// Broadcast Actions
	public static final String BROADCAST_ACTION_DOWNLOADING	 = "com.ValviRio.SaifNabil.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so a client's IntentFilter
	 * must also list that category to match.
	 */
	public static final String BROADCAST_ACTION_DOWNLOADED	 = "com.ValviRio.SaifNabil.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_STATUS_CHANGE= "com.ValviRio.SaifNabil.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ACTION_ERROR		 = "com.ValviRio.SaifNabil.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ACTION_LOADED		 = "com.ValviRio.SaifNabil.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ACTION_CANCELLED	 = "com.ValviRio.SaifNabil.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_DELETED		 = "com.ValviRio.SaifNabil.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ACTION_SAVED		 = "com.ValviRio.SaifNabil.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.ValviRio.SaifNabil.AudioCache.broadcast.ALREADY_IN_CACHE";

	// Extras
	static final String EXTRA_FILENAME				= "com.ValviRio.SaifNabil.extra.FILENAME";
	/**
	 * Extra keys shared by the intents sent to the downloader, loader, saver and updater services,
	 * by their result broadcasts, and by the broadcasts relayed to clients.
	 */
	static final String EXTRA_AUDIO_CACHE_FILENAME	= "com.ValviRio.SaifNabil.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_FROM_URI				= "com.ValviRio.SaifNabil.extra.FROM_URI";
	static final String EXTRA_TO_PATH				= "com.ValviRio.SaifNabil.extra.TO_PATH";
	static final String EXTRA_FILE					= "com.ValviRio.SaifNabil.extra.FILE";
	static final String EXTRA_STATUS				= "com.ValviRio.SaifNabil.extra.STATUS";
	static final String EXTRA_ERROR_MESSAGE			= "com.ValviRio.SaifNabil.extra.ERROR_MESSAGE";
	static final String EXTRA_ONLY_IF_CHANGED		= "com.ValviRio.SaifNabil.extra.ONLY_IF_CHANGED";
	static final String EXTRA_OVERWRITE				= "com.ValviRio.SaifNabil.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY				= "com.ValviRio.SaifNabil.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT		= "com.ValviRio.SaifNabil.extra.AUTOPLAY_INTENT";
	static final String EXTRA_KEY					= "com.ValviRio.SaifNabil.extra.KEY";
	static final String EXTRA_PATH					= "com.ValviRio.SaifNabil.extra.PATH";
	static final String EXTRA_MERGE_AND_DELETE		= "com.ValviRio.SaifNabil.extra.MERGE_AND_DELETE";
	static final String EXTRA_PROGRESS_BYTES		= "com.ValviRio.SaifNabil.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES			= "com.ValviRio.SaifNabil.extra.TOTAL_BYTES";
	static final String EXTRA_ACCEPT_HEADER			= "com.ValviRio.SaifNabil.extra.ACCEPT_HEADER";
	static final String EXTRA_TIMESTAMP				= "com.ValviRio.SaifNabil.extra.TIMESTAMP";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ValviRio.SaifNabil.extra.UNACCEPTABLE_MIME_TYPES";

	// Notification values
	static final String CHANNEL_ID = "audio_cache";
	
	/**
	 * Created once by getNotificationBuilder and reused, so the start notification and every
	 * progress update share the same title, icon and channel.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Static, so it outlives any one service instance. It is created on the first registerCacheMap
	 * call. Being a ConcurrentHashMap, it cannot hold null keys or values, which is why
	 * registerCacheMap filters them.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	// Default cache size
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Name of the cache file this service manages. Downloader broadcasts that carry this name in
	 * EXTRA_AUDIO_CACHE_FILENAME are treated as this cache's own, even for URIs not in the map.
	 */
	String currentFilename = "";
	/**
	 * A cache filename whose load waits for the running save. Each saver result (saved, cancelled
	 * or error) starts its load and clears it.
	 */
	private String queuedFilename = "";

	/**
	 * Installed on every map this service creates or adopts. It turns a map's delete result into a
	 * DELETED broadcast or an ERROR broadcast that carries the path.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public void onDeleteResult(String filename, String path, boolean result)
		{
			if (result)
				broadcastDeleted(filename, path);
			else
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Starting map, not registered under any name. onCreate keeps it and attaches the status
	 * listener; switchCache or a merge-and-delete load later replaces it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	LocalBroadcastManager	 broadcastManager;
	
	private FileDownloaderReceiver	 	downloaderReceiver;
	private AudioCacheSaverReceiver		saverReceiver;
	private AudioCacheUpdaterReceiver	updaterReceiver;
	private AudioCacheLoaderReceiver	loaderReceiver;
	 
	/**
	 * Optional extra listener. mapStatusListener calls it after sending the STATUS_CHANGE
	 * broadcast, only when it is non-null.
	 */
	private CacheManager.CacheStatusListener	statusListener;

	// Filename for AudioCacheLoader instance that's currently loading a cache
	// from disk.
	private String pendingLoadFilename;	

	/**
	 * URIs whose download has started but not yet ended. The set is set back to null whenever it
	 * empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	// Number of active downloads
	private int activeDownloads;
	
	/**
	 * Times in milliseconds since the epoch, compared by hasChangedSinceSave. lastSaveTime is the
	 * start time of the last save that completed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Cache filename of the save in flight. Saver results for any other name are ignored, and
	 * startSaving will not start a second save of the same name while this one runs.
	 */
	private String pendingSaveFilename;
	
	/**
	 * Every call uses the same notification id, so concurrent downloads share one foreground
	 * notification that is replaced, not stacked. The count taken here is given back by the end
	 * handlers in the receivers.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++activeDownloads;

		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * An empty or null key is ignored, and a null map removes the key. Registering a second map
	 * under a key replaces the first.
	 */
	public static void registerCacheMap(String key, AudioCacheMap cacheMap)
	{
		if (key == null || key.length() == 0)
			return;
		
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		
		if (cacheMap != null)
			cacheMaps.put(key, cacheMap);
		else
			cacheMaps.remove(key);
	}
	
	/**
	 * Returns null when nothing has been registered yet, when the key is empty, or when the key
	 * has no map.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if (key != null && key.length() > 0 && cacheMaps != null)
			return cacheMaps.get(key);
		return null;
	}
	
	// Flag the cache file as not found in the shared preferences.
	private static void markNotFound(Context con, String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		SharedPreferences sPrefs;
		
		// Private preferences file "AudioCacheService", with key "notfound_" plus the filename;
		// for example "songs.cache" gives "notfound_songs.cache". apply() writes to disk in the
		// background.
		sPrefs = con.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sPrefs == null)
			return;
		SharedPreferences.Editor editor;
		
		editor = sPrefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to another cache file. SAVED relays a DOWNLOADED broadcast and fires the
	 * autoplay PendingIntent if one was asked for. All three actions release a pending download's
	 * count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;

			action = intent.getAction();

			if ("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key, path;

				key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() == 0)
					return;
				path = intent.getStringExtra(EXTRA_PATH);
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
				{
					PendingIntent pendingIntent;
					
					pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException ignored) {}
					}
				}
				// Only a URI still in pendingDownloads gives back its count, so a URI already
				// closed by the downloader's own DOWNLOADED broadcast is not counted twice.
				// Clamping at zero keeps the count from going negative, and reaching zero saves
				// changes and leaves the foreground.
				if (isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
			}
			else
			if ("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key;

				key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() == 0)
					return;
				// Cancelled and failed updates send nothing to clients; they only release the
				// download's count.
				if (isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else
			if ("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key;

				key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() == 0)
					return;
				if (isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


	// Receives the results of AudioCacheSaver.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;

			action = intent.getAction();
			// The cache was saved to disk.
			if ("com.ValviRio.SaifNabil.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The name must match the save in flight. onCreate resets pendingSaveFilename to
				// "", so a result for a save this instance did not start is dropped.
				if (filename == null || !filename.equals(pendingSaveFilename))
					return;
				// lastSaveTime is the time the save started, so changes made while the save was
				// running still compare as newer than this save.
				lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				Intent i = new Intent();
				i.setAction(BROADCAST_ACTION_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				
				pendingSaveFilename = "";
				// Anything waiting to be loaded?
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
			else
			if ("com.ValviRio.SaifNabil.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(pendingSaveFilename))
					return;
				broadcastCancelled(filename);
				pendingSaveFilename = "";
				// Anything waiting to be loaded?
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
			else
			if ("com.ValviRio.SaifNabil.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(pendingSaveFilename))
					return;
				// A failed save is reported as a generic ERROR with an empty file extra. The save
				// name is not included.
				broadcastError();
				pendingSaveFilename = "";
				// Anything waiting to be loaded?
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					loadCache(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}

	// This is called when FileDownloader downloads a file.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;

			action = intent.getAction();

			String to_filename;
			
			// downloadFile tags each request with the current filename. A broadcast whose tag
			// still equals currentFilename (isCur) belongs to this cache, even if the URI is not
			// in the map.
			to_filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCur = to_filename != null && to_filename.equals(currentFilename);
			
			// We are starting downloading a file.
			if ("com.ValviRio.SaifNabil.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from_uri, to_path;

				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri == null || from_uri.length() == 0)
					return;
				// Ignore downloads for items not in the cache.
				if (!isCur && !cacheMap.hasItem(from_uri))
					return;
				to_path = intent.getStringExtra(EXTRA_TO_PATH);
				// The item's status update goes through the map, which is also where
				// mapStatusListener is installed.
				cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
				// Downloads started elsewhere but present in this map become tracked and counted
				// here too, as their end takes one off the count. The set ignores the duplicate
				// added by downloadFile.
				if (!isPendingDownload(from_uri))
					++activeDownloads;
				addPendingDownload(from_uri);
				// Pass the DOWNLOADING broadcast on.
				Intent i = new Intent();
				i.setAction(BROADCAST_ACTION_DOWNLOADING);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FROM_URI, from_uri);
				i.putExtra(EXTRA_TO_PATH, to_path);
				broadcastManager.sendBroadcast(i);
				return;
			}

			// Download is finished.
			if ("com.ValviRio.SaifNabil.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_uri, to_path;

				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				// Just ignore empty URIs.
				if (from_uri == null || from_uri.length() == 0)
					return;
				// Marks the item as present (flag true) and DOWNLOADED before the autoplay intent
				// fires, so a player started by it finds the item updated.
				if (isCur || cacheMap.hasItem(from_uri))
				{
					to_path = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setFlag(from_uri, true);
					cacheMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pendingIntent;
						
						pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored) {}
						}
					}
					// isManaged must be worked out before the URI is removed from pendingDownloads
					// below; after removal, isPendingDownload would always be false.
					boolean isManaged = isCur;
					if (!isManaged)
						isManaged = isPendingDownload(from_uri);
					// The URI is dropped from the set even when the download is not counted here,
					// so a later end broadcast for it finds nothing pending.
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(from_uri, to_path);
					if (isManaged)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// The download belongs to another cache file: let
				// AudioCacheUpdater record it there.
				if (!isCur)
				{
					// A URI that is also in this map was already handled above; it still reaches
					// this step when its tag names another cache file.
					String local = intent.getStringExtra(EXTRA_TO_PATH);

					// The update is started only when the cache filename, URI and local path are
					// all non-empty.
					if (to_filename != null && !to_filename.isEmpty() &&
						from_uri != null && !from_uri.isEmpty() &&
						local != null && !local.isEmpty())
					{
						// The downloader's extras are copied first and then overwritten, so the
						// three keys below always carry these values, whatever the downloader
						// sent.
						Intent i = new Intent("com.ValviRio.SaifNabil.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Pass everything in the response Intent.
						Bundle extras = intent.getExtras();
						if (extras != null)
							i.putExtras(extras);
						// Then set the cache filename, key and path.
						i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, to_filename);
						i.putExtra(EXTRA_KEY, from_uri);
						i.putExtra(EXTRA_PATH, local);
						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
				}
				return;
			}

			if ("com.ValviRio.SaifNabil.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from_uri;

				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri == null || from_uri.length() == 0)
					return;
				// Update notification only for the managed filename.
				if (isCur || cacheMap.hasItem(from_uri))
				{
					long total, progress;

					// Byte counts are cast to int for the progress bar. For example, 3,000,000 of
					// 5,000,000 bytes shows 60 percent. A total of 0 with indeterminate false
					// shows no bar.
					progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path, text = "";
					path = intent.getStringExtra(EXTRA_TO_PATH);
					if (path != null)
						text = getFileName(path);
					Notification notification = getNotificationBuilder()
												.setContentText(text)
												.setProgress((int) total, (int) progress, false)
												.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("com.ValviRio.SaifNabil.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_uri;

				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri == null || from_uri.length() == 0)
					return;
				// Only items of this cache are handled.
				if (isCur || cacheMap.hasItem(from_uri))
				{
					// A cancelled download gets no client broadcast beyond whatever the status
					// change produces. It only releases its count when managed.
					cacheMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
					boolean isManaged;

					isManaged = isCur;
					if (!isManaged)
						isManaged = isPendingDownload(from_uri);
					if (isManaged)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.ValviRio.SaifNabil.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_uri;

				from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (from_uri == null || from_uri.length() == 0)
					return;
				// Only items of this cache are handled.
				if (isCur || cacheMap.hasItem(from_uri))
				{
					cacheMap.setStatus(from_uri, CacheItem.Status.ERROR);
					String msg;

					// A message from the downloader is relayed with the URI as EXTRA_FILE. Without
					// a message, the generic ERROR with an empty file is sent instead.
					msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (msg != null && msg.length() > 0)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_ERROR);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FILE, from_uri);
						i.putExtra(EXTRA_ERROR_MESSAGE, msg);
						broadcastManager.sendBroadcast(i);
					}
					else
						broadcastError();
					boolean isManaged;

					isManaged = isCur;
					if (!isManaged)
						isManaged = isPendingDownload(from_uri);
					if (isManaged)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Always saves the map in use under the given name. startSaving drops empty names and repeat
	 * saves of a name already being saved.
	 */
	final void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}

	/**
	 * Handles results from AudioCacheLoader. A result flagged with EXTRA_MERGE_AND_DELETE takes
	 * over another cache file; any other result is a normal load, which is applied only to the
	 * current filename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String 	action;

			action = intent.getAction();

			// The cache was loaded from disk.
			if ("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() == 0)
					return;
				// The merge happens only when the other file's map is registered. Then it becomes
				// the current map with the current one merged in, the other file is deleted from
				// disk, it is marked not found, and its name is unregistered. LOADED is broadcast
				// only in that case.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					boolean fileRemoved = false;
					
					if (filename.length() > 0 && !filename.equals(currentFilename))
					{
						AudioCacheMap checkMap;
						
						checkMap = AudioCacheService.getCacheMap(filename);
						if (checkMap != null)
						{
							// Make sure the other cache map gets the notifications from ongoing downloads
							checkMap.deleteListener = deleteListener;
							// Pointing the adopted map's listeners at this service makes its
							// status and delete events reach these broadcasts and stamp
							// lastChangeTime.
							checkMap.statusListener = mapStatusListener;
							if (checkMap != cacheMap && cacheMap != null)
								checkMap.mergeFrom(cacheMap);
							cacheMap = checkMap;
							// Registers the adopted map under the current name, so
							// getCacheMap(currentFilename) now returns the merged map rather than
							// the one it replaced.
							registerCacheMap(currentFilename, cacheMap);
							File file;
							
							file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists())
							{
								new FileDeleter(new FileDeleter.DeleteCallback()
								{
									@Override
									public void onDeleteFinished(boolean result)
									{
										// The result is ignored.
									}
								}).execute(path);
							}
							// Remember the file was not found in Shared Prefs
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null)
								cacheMaps.remove(filename);
							fileRemoved = true;
						}
					}
					if (fileRemoved)
					{
						// Stamping the change time makes the next saveIfChanged write the merged
						// result to the current file.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				// We are loading the current filename
				if (filename != null && filename.equals(currentFilename))
				{
					// switchCache with merge set adopts the map registered under this name and
					// merges the map in use into it.
					switchCache(filename, true);
					if (filename.equals(queuedFilename))
						queuedFilename = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					pendingLoadFilename = "";
				}
				else if (filename.equals(pendingLoadFilename))
					pendingLoadFilename = "";
			}
			else
			// Cache loading from disk was cancelled.
			if ("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingLoadFilename))
				{
					broadcastCancelled(filename);
					pendingLoadFilename = "";
				}
			}
			else
			if ("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// A missing file during merge-and-delete is only recorded in preferences.
					// Clients are told nothing, and the pending load marker is left as is.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(pendingLoadFilename))
				{
					broadcastError();
					pendingLoadFilename = "";
				}
			}
			else
			if ("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					return;
				if (filename != null && filename.equals(pendingLoadFilename))
				{
					broadcastError();
					pendingLoadFilename = "";
				}
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, when it is cached with its file on disk
	 * (status READY plus an ALREADY_IN_CACHE broadcast), or when a download was started. Returns
	 * false for a null map, an empty URI or no network.
	 */
	public boolean downloadFile(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent)
	{
		// Already getting this URI
		if (isPendingDownload(fromURI))
			return true;

		// Filename is already in the cache. Don't download it again unless
		// there has been a forced update.
		if (cacheMap == null || fromURI == null || fromURI.length() == 0)
			return false;

		if (!overwrite)
		{
			// With overwrite set, this check is skipped. A cached entry whose file has gone is
			// downloaded again.
			if (cacheMap.isCached(fromURI))
			{
				String to_path;

				to_path = cacheMap.getItemPath(fromURI);
				// The file is on disk and the user has not forced an update.
				if ((new File(to_path)).exists())
				{
					cacheMap.setStatus(fromURI, CacheItem.Status.READY);
					broadcastAlreadyCached(fromURI, to_path);
					return true;
				}
			}
		}
		if (!ConnectivityUtils.isConnected())
			return false;
		// QUEUED is set before the cache directory and its parents are made and the target path is
		// chosen.
		cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
		// Create the directory where the downloaded file will be stored.
		File file = new File(cacheMap.getDirectory());
		file.mkdirs();
		// Get a filename and path for the file we are going to try to download
		// and provide that information to the cache item.
		String to_path;

		// The path comes from the map and is stored on the item. The intent below reads it back
		// through getItemPath.
		to_path = cacheMap.createFileName(fromURI);
		cacheMap.setPath(fromURI, to_path);
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromURI));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		// Tags the download with the current cache filename. FileDownloaderReceiver compares this
		// extra with currentFilename to set isCur.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (pendingIntent != null)
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
		// The downloader is always told not to overwrite. The overwrite argument only skips the
		// cached-copy check above.
		intent.putExtra(EXTRA_OVERWRITE, false);
		
		ArrayList<String> al = new ArrayList<>();
		al.add("text/html");
		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, al);
		// Only a call that starts a FileDownloader enters the foreground and adds one to
		// activeDownloads; a pending URI, a missing map or URI, a cached file or no network adds none.
		showForegroundNotification(getNotificationBuilder()
									.setContentText("")
									.build());
		// The pending entry is added right after startService. Local broadcasts are delivered on
		// the main thread after this method returns, so when DOWNLOADING arrives the URI is
		// already pending and is not counted again.
		startService(intent);
		addPendingDownload(fromURI);
		return true;
	}

	/**
	 * Same as downloadFile with no overwrite, no autoplay and no PendingIntent.
	 */
	public boolean queueDownload(String fromURI)
	{
		return downloadFile(fromURI, false, false, null);
	}
	
	/**
	 * Returns false when there is no map, the name is empty, or the item is not cached. Otherwise
	 * it returns true before any deletion finishes. An empty path changes nothing. A file already
	 * gone only resets the flag and status, with no broadcast. A real deletion reports DELETED or
	 * ERROR from its callback.
	 */
	public boolean deleteCachedFile(String filename)
	{
		if (cacheMap == null || filename == null || filename.length() == 0)
			return false;
		if (!cacheMap.isCached(filename))
			return false;
		String path;

		path = cacheMap.getItemPath(filename);
		if (path == null || path.length() == 0)
			return true;
		File file = new File(path);
		if (!file.exists())
		{
			cacheMap.setFlag(filename, false);
			cacheMap.setStatus(filename, CacheItem.Status.READY);
			return true;
		}
		FileDeleter fileDeleter;
		
		fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
		{
			@Override
			public void onDeleteFinished(boolean result)
			{
				if (result)
				{
					cacheMap.setFlag(filename, false);
					cacheMap.setStatus(filename, CacheItem.Status.READY);
					broadcastDeleted(filename, path);
				}
				else
					broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		});
		fileDeleter.execute(path);
		return true;
	}

	public String getCacheDirectory()
	{
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	/**
	 * Only one pending load is tracked. Starting a different name replaces it, and the earlier
	 * load's result is applied only if its name is still currentFilename.
	 */
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		if (filename.equals(pendingLoadFilename))
			return;
		// AudioCacheLoader reads the cache file in the background and
		// broadcasts the result, which AudioCacheLoaderReceiver handles.
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		pendingLoadFilename = filename;
		startService(intent);
		if (filename.equals(queuedFilename))
			queuedFilename = "";
	}
	
	/**
	 * Every status change of the current map stamps lastChangeTime, so the next saveIfChanged
	 * writes it, and is broadcast as STATUS_CHANGE with the status enum name.
	 */
	private CacheStatusListener mapStatusListener = new CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, filename);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}
	};
	
	/**
	 * An unregistered name gets a fresh empty map, registered at once, and a load is started for
	 * it. A registered name has its map adopted, with the current map merged in when merge is set.
	 * currentFilename changes last in either case.
	 */
	final void switchCache(String filename, boolean merge)
	{
		// Try to get the cache item for this filename
		AudioCacheMap checkMap;
		
		checkMap = AudioCacheService.getCacheMap(filename);
		if (checkMap == null)
		{
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		}
		else
		{
			checkMap.deleteListener = deleteListener;
			checkMap.statusListener = mapStatusListener;
			if (merge && cacheMap != null && checkMap != cacheMap)
				checkMap.mergeFrom(cacheMap);
			cacheMap = checkMap;
		}
		currentFilename = filename;
		
	}
	
	/**
	 * These accessors forward to the current map. After onDestroy sets cacheMap to null they
	 * return false, "" or CacheItem.empty(), and the setters do nothing.
	 */
	public boolean hasItem(String from_uri)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(from_uri);
		return false;
	}

	public CacheItem getItem(String from_uri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(from_uri);
		return CacheItem.empty();
	}

	public boolean isCached(String from_uri)
	{
		if (cacheMap != null)
			return cacheMap.isCached(from_uri);
		return false;
	}

	public String getItemPath(String from_uri)
	{
		if (cacheMap != null)
			return cacheMap.getItemPath(from_uri);
		return "";
	}

	public String getItemFileName(String from_uri)
	{
		if (cacheMap != null)
			return cacheMap.getItemFileName(from_uri);
		return "";
	}

	public void	setItemPriority(String from_uri, int priority)
	{
		if (cacheMap != null)
			cacheMap.setPriority(from_uri, priority);
	}

	public void	setItemFlag(String from_uri, boolean flag)
	{
		if (cacheMap != null)
			cacheMap.setFlag(from_uri, flag);
	}

	public void	updateItemStatusAt(String from_uri, int pos, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.updateStatusAt(from_uri, pos, status);
	}

	public void updateItemStatus(String from_uri, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(from_uri, status);
	}

	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O on. This one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel;
			
			notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		


		// AudioCacheMap.EMPTY is compared by identity and replaced by a real map before the
		// listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;
		
		
		// Each receiver is registered only if its field is null, and each field is cleared again
		// in onDestroy.
		if (downloaderReceiver == null)
		{
			IntentFilter	intentFilter;

			intentFilter = new IntentFilter("com.ValviRio.SaifNabil.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValviRio.SaifNabil.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ValviRio.SaifNabil.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ValviRio.SaifNabil.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ValviRio.SaifNabil.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter	intentFilter;

			intentFilter = new IntentFilter("com.ValviRio.SaifNabil.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			pendingSaveFilename = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter	intentFilter;

			intentFilter = new IntentFilter("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			pendingLoadFilename = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter	intentFilter;

			intentFilter = new IntentFilter("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Receivers are unregistered first, so results arriving after this point are not handled.
	 * saveIfChanged may still start a save of the current file. The listeners are then detached,
	 * because the map can stay in the static registry after this service is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;

		action = intent.getAction();
		// getAction() is used without a null check, so every start intent must carry one of the
		// actions above.
		if (action.equals(ACTION_START))
		{
		}
		else
		if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename;
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename falls back to the current file. With ONLY_IF_CHANGED set, the save
			// runs only when a change is newer than the start of the last completed save.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
				saveCache(filename);
		}
		else
		if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename;
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name loads the current file; when that is also empty, loadCache does
			// nothing.
			if (filename == null || filename.length() == 0)
				filename = currentFilename;
			loadCache(filename);
		}
		else
		if (action.equals(ACTION_SET_ITEM))
		{
		}
		else
		if (action.equals(ACTION_DOWNLOAD))
		{
			// The boolean result is dropped; callers learn the outcome only from the broadcasts.
			downloadFile(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else
		if (action.equals(ACTION_DELETE))
		{
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind for clients that bind again later.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this instance, for callers in the same
		// process.
		return new LocalBinder<>(AudioCacheService.this);
	}
	
	/*
	** Foreground notification actions
	*/
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is ongoing and alerts only once, so repeated progress updates do not sound
		// again.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
						.setContentTitle(getString(R.string.status_downloading))
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	static String getFileName(String path)
	{
		String name;
		
		if (path == null)
			return "";
		name = path;
		// A forward slash wins; a backslash is tried only when there is none. For example,
		// "/data/a/track.mp3" gives "track.mp3", "a\b.mp3" gives "b.mp3", and "song.mp3" is
		// returned whole.
		int p = name.lastIndexOf('/');
		if (p < 0)
			p = name.lastIndexOf('\\');
		if (p >= 0)
			name = name.substring(p + 1);
		return name;
	}


	private void addPendingDownload(String from_uri)
	{
		// Created lazily; the handlers set it back to null once emptied.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(from_uri);
	}

	final boolean isPendingDownload(String from_uri)
	{
		if (pendingDownloads == null || from_uri == null)
			return false;
		return pendingDownloads.contains(from_uri);
	}

	private boolean hasChangedSinceSave()
	{
		// Both times start at 0, so a new instance reports no change until a status change or a
		// load stamps lastChangeTime. Example: a change at 1000 ms and a save started at 1500 ms
		// give false; another change at 2000 ms gives true.
		return (lastChangeTime > lastSaveTime);
	}

	private void saveIfChanged()
	{
		// Saves under currentFilename; startSaving drops the call when that name is empty.
		if (hasChangedSinceSave())
			saveCache(currentFilename);
	}

	private void broadcastAlreadyCached(String from_uri, String to_path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from_uri, String to_path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The deleted item's key goes out as EXTRA_FROM_URI and its path as EXTRA_TO_PATH.
	 */
	final void broadcastDeleted(String from_uri, String to_path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_FILE is sent as "" rather than left out, so receivers always find the extra
		// present.
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the download broadcasts, this carries the cache filename under EXTRA_FILENAME.
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void startSaving(String filename, AudioCacheMap map)
	{
		// Drops an empty name, a null map, or a name whose save is already in flight.
		if (filename == null || filename.length() == 0)
			return;
		if (map == null)
			return;
		if (filename.equals(pendingSaveFilename))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the filename before the saver starts, so that name resolves
		// to this map through getCacheMap while the save runs.
		registerCacheMap(filename, map);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The start time travels with the request. The SAVED result returns it, and it becomes
		// lastSaveTime, so changes made during the save still count as unsaved.
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		pendingSaveFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}
}
