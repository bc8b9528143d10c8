package com.ValviRio.SaifNabil;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The cache index: the cached items keyed by URI, in the order that they were added. It holds at
 * most maxSize items. Past that it drops the item of lowest priority that was downloaded longest
 * ago, deletes its file and reports the result to deleteListener.
 */
public class AudioCacheMap
{
	interface DeleteResultListener
	{
		void onDeleteResult(String filename, String path, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	volatile DeleteResultListener deleteListener;
	volatile CacheManager.CacheStatusListener statusListener;

	AudioCacheMap(int maxSize, DeleteResultListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.flag;
	}

	String getItemPath(String uri)
	{
		return getItem(uri).path;
	}

	String getItemFileName(String uri)
	{
		return AudioCacheService.getFileName(getItemPath(uri));
	}

	synchronized void setPath(String uri, String path)
	{
		obtain(uri).path = path;
	}

	synchronized void setFlag(String uri, boolean flag)
	{
		CacheItem item = obtain(uri);
		item.flag = flag;
		if (flag)
			item.downloadTime = System.currentTimeMillis();
	}

	synchronized void setPriority(String uri, int priority)
	{
		obtain(uri).priority = priority;
	}

	// Tells statusListener when the item is added or its status changes.
	synchronized void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem item = items.get(uri);
		if (item != null && item.status == status)
			return;
		obtain(uri).status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	// pos is the item's place in the map's order; nothing changes unless the item there has uri.
	synchronized void updateStatusAt(String uri, int pos, CacheItem.Status status)
	{
		if (pos >= 0 && pos < items.size() && new ArrayList<>(items.keySet()).get(pos).equals(uri))
			setStatus(uri, status);
	}

	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	// A path in getDirectory() named after the URI's last segment, which no other item has.
	synchronized String createFileName(String uri)
	{
		String name = AudioCacheService.getFileName(uri.replaceAll("[?#].*", "")).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";
		Set<String> taken = new HashSet<>();
		for (CacheItem item : items.values())
		{
			if (!item.uri.equals(uri))
				taken.add(item.path);
		}
		String directory = getDirectory();
		File file = new File(directory, name);
		for (int n = 1; taken.contains(file.getPath()); n++)
			file = new File(directory, n + "_" + name);
		return file.getPath();
	}

	// Takes the items of other that this map lacks, and those that other has cached and it has not.
	void mergeFrom(AudioCacheMap other)
	{
		ArrayList<CacheItem> others;

		synchronized (other)
		{
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this)
		{
			for (CacheItem item : others)
			{
				CacheItem mine = items.get(item.uri);
				if (mine == null || (item.flag && !mine.flag))
				{
					CacheItem copy = new CacheItem(item);
					items.put(copy.uri, copy);
					evict(copy);
				}
			}
		}
	}

	// Writes the app's file of that name: a line an item, its fields split by tabs.
	synchronized void save(Context context, String filename) throws IOException
	{
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
		{
			for (CacheItem item : items.values())
				writer.write(item.uri + "\t" + item.path + "\t" + item.flag + "\t" + item.priority + "\t"
						+ item.status.name() + "\t" + item.downloadTime + "\n");
		}
	}

	// Reads a file written by save into a new map; FileNotFoundException when there is none.
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
		{
			for (String line; (line = reader.readLine()) != null; )
			{
				String[] fields = line.split("\t", -1);
				if (fields.length != 6)
					throw new IOException("Not a cache line: " + line);
				CacheItem item = map.obtain(fields[0]);
				item.path = fields[1];
				item.flag = Boolean.parseBoolean(fields[2]);
				item.priority = Integer.parseInt(fields[3]);
				item.status = CacheItem.Status.valueOf(fields[4]);
				item.downloadTime = Long.parseLong(fields[5]);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		return map;
	}

	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem(uri);
			items.put(uri, item);
			evict(item);
		}
		return item;
	}

	// Drops items other than kept while there are more than maxSize.
	private void evict(CacheItem kept)
	{
		while (items.size() > maxSize)
		{
			CacheItem victim = null;
			for (CacheItem item : items.values())
			{
				if (item != kept && (victim == null || item.priority < victim.priority ||
						(item.priority == victim.priority && item.downloadTime < victim.downloadTime)))
					victim = item;
			}
			if (victim == null)
				return;
			items.remove(victim.uri);
			File file = new File(victim.path);
			boolean result = !file.exists() || file.delete();
			if (deleteListener != null)
				deleteListener.onDeleteResult(victim.uri, victim.path, result);
		}
	}
}
