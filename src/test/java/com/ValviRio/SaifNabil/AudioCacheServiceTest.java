/*
 * Robolectric tests that drive AudioCacheService through its binder, its start commands and its
 * static registry of named maps, and check the AudioCacheMap rules behind them. Each test gets a
 * newly created service from the controller field, and destroy tears it down afterwards. start
 * sends one command intent that carries a URI extra, and Broadcasts waits on the local broadcasts
 * that the service answers with. cache writes an empty file into a map's directory and records its
 * path and downloaded flag, so a test can begin from an item already cached. Tests that register a
 * map unregister it with null at the end, because the registry is static and outlasts each
 * service.
 */
package com.ValviRio.SaifNabil;

import static com.ValviRio.SaifNabil.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * A loopback URI that serves here only as a cache key: no test in this class fetches it, and
	 * the one download request finds it already cached.
	 */
	private static final String URI = "http://127.0.0.1/songs/a.mp3";

	/**
	 * JUnit makes a new test instance for each test, so every test gets its own created service,
	 * with onStartCommand reached only through start.
	 */
	private final ServiceController<AudioCacheService> controller =
			Robolectric.buildService(AudioCacheService.class).create();

	@After
	public void destroy() {
		// Runs the service's onDestroy so nothing it started carries into the next test.
		controller.destroy();
	}

	private void start(String action, String uri) {
		// Every command uses flags 0 and start id 1.
		controller.withIntent(new Intent(action).putExtra(EXTRA_FROM_URI, uri)).startCommand(0, 1);
	}

	/** A file of the cache for uri, recorded as downloaded. */
	private File cache(AudioCacheMap map, String uri, String name) throws IOException {
		// Builds the path from the map's own directory, so the recorded path is one the map can
		// later delete.
		File file = new File(map.getDirectory(), name);
		// The map's directory may not exist yet in a new test environment.
		file.getParentFile().mkdirs();
		// An empty file is enough: the delete and eviction tests only check whether it still
		// exists.
		new FileOutputStream(file).close();
		map.setPath(uri, file.getPath());
		map.setFlag(uri, true);
		return file;
	}

	/**
	 * The bound service is used directly, so these calls skip the intent path and act on the
	 * current map.
	 */
	@Test
	public void boundCallerUsesTheCacheAndHearsEveryStatusChange() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_STATUS_CHANGE);
		// The cast is unchecked because the binder's generic type is erased at run time.
		@SuppressWarnings("unchecked")
		AudioCacheService service = ((LocalBinder<AudioCacheService>) controller.get()
				.onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))).getService();

		// The first status update creates the item, which hasItem then sees although it is not
		// cached yet.
		service.updateItemStatus(URI, CacheItem.Status.QUEUED);
		Intent change = broadcasts.await(BROADCAST_ACTION_STATUS_CHANGE);
		assertEquals(URI, change.getStringExtra(EXTRA_FILE));
		assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
		assertTrue(service.hasItem(URI));
		assertFalse(service.isCached(URI));

		// The flag alone does not make isCached true here; the assertion comes only after the
		// DOWNLOADED update below.
		service.setItemFlag(URI, true);
		service.setItemPriority(URI, 5);
		service.cacheMap.setPath(URI, service.getCacheDirectory() + "/a.mp3");
		// Together, the two indexed updates add one status broadcast, bringing the total checked
		// below to two with the QUEUED one.
		service.updateItemStatusAt(URI, 1, CacheItem.Status.ERROR);
		service.updateItemStatusAt(URI, 0, CacheItem.Status.DOWNLOADED);
		assertTrue(service.isCached(URI));
		assertEquals(5, service.getItem(URI).priority);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URI).status);
		// The file name comes from the last segment of the stored path.
		assertEquals("a.mp3", service.getItemFileName(URI));
		// The path, set by joining strings with "/", must read back equal to the File-built form.
		assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getItemPath(URI));
		assertEquals(2, broadcasts.count(BROADCAST_ACTION_STATUS_CHANGE));
	}

	@Test
	public void deleteRemovesTheCachedFileOnly() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_DELETED);
		File file = cache(controller.get().cacheMap, URI, "a.mp3");

		// Deleting a URI that the map does not hold sends no DELETED broadcast and adds no item,
		// as the count of one and the hasItem check show.
		start(ACTION_DELETE, "http://127.0.0.1/other.mp3");
		start(ACTION_DELETE, URI);
		assertEquals(URI, broadcasts.await(BROADCAST_ACTION_DELETED).getStringExtra(EXTRA_FROM_URI));
		assertEquals(1, broadcasts.count(BROADCAST_ACTION_DELETED));
		assertFalse(file.exists());
		assertFalse(controller.get().isCached(URI));
		assertFalse(controller.get().hasItem("http://127.0.0.1/other.mp3"));
	}

	@Test
	public void downloadOfACachedFileStartsNoDownload() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_ALREADY_IN_CACHE);
		cache(controller.get().cacheMap, URI, "a.mp3");

		// An empty URI goes first; neither it nor the cached URI may start a service or a
		// foreground notification.
		start(ACTION_DOWNLOAD, "");
		start(ACTION_DOWNLOAD, URI);
		assertEquals(URI, broadcasts.await(BROADCAST_ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
		// A null next started service means no downloader was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
	}

	@Test
	public void registeredMapsAreSharedUntilUnregistered() {
		// The null second argument is accepted by the constructor.
		AudioCacheMap shared = new AudioCacheMap(8, null);
		registerCacheMap("shared.cache", shared);
		assertSame(shared, getCacheMap("shared.cache"));

		// With false, the service switches to the registered map as it is; the queued item then
		// appears in that same object.
		controller.get().switchCache("shared.cache", false);
		controller.get().updateItemStatus(URI, CacheItem.Status.QUEUED);
		assertTrue(shared.hasItem(URI));

		// Registering null removes the name from the registry.
		registerCacheMap("shared.cache", null);
		assertNull(getCacheMap("shared.cache"));
	}

	@Test
	public void pastItsSizeTheMapDropsTheLeastWantedItemAndItsFile() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_DELETED);
		// A size of two, so a third item overflows it.
		AudioCacheMap small = new AudioCacheMap(2, null);
		registerCacheMap("small.cache", small);
		controller.get().switchCache("small.cache", false);
		File old = cache(small, "http://127.0.0.1/old.mp3", "old.mp3");
		// Keeps the two items' times at least a millisecond apart, so old is the older one.
		Thread.sleep(2);
		File newer = cache(small, "http://127.0.0.1/newer.mp3", "newer.mp3");

		// Queueing a third item overflows the map: the older cached item is evicted, its file
		// deleted and DELETED broadcast with its URI, while the new item stays.
		controller.get().updateItemStatus(URI, CacheItem.Status.QUEUED);
		assertEquals("http://127.0.0.1/old.mp3", broadcasts.await(BROADCAST_ACTION_DELETED).getStringExtra(EXTRA_FROM_URI));
		assertFalse(old.exists());
		assertTrue(newer.exists());
		assertTrue(controller.get().hasItem(URI));
		registerCacheMap("small.cache", null);
	}

	@Test
	public void evictionTakesLowestPriorityFirstAndNeverTheNewItem() {
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setFlag("old", true);
		map.setPriority("old", 1);
		map.setFlag("newer", true);
		// "new" is a third key, so it overflows the size of two; "newer" has no priority set and
		// is the one dropped, ahead of old with priority 1.
		map.setPriority("new", 9);
		assertTrue(map.hasItem("old"));
		assertFalse(map.hasItem("newer"));

		// Even a map of size zero keeps the item just added.
		AudioCacheMap none = new AudioCacheMap(0, null);
		none.setStatus("only", CacheItem.Status.QUEUED);
		assertTrue(none.hasItem("only"));
	}

	@Test
	public void createdFileNamesAreFreeAndKeepTheirOwner() {
		AudioCacheMap map = new AudioCacheMap(8, null);
		// The name is the URI's last path segment with the space made an underscore and the query
		// dropped: "a b.mp3?t=1" becomes "a_b.mp3".
		String first = map.createFileName("http://127.0.0.1/x/a b.mp3?t=1");
		assertEquals(new File(map.getDirectory(), "a_b.mp3").getPath(), first);
		map.setPath("http://127.0.0.1/x/a b.mp3?t=1", first);

		// The URI that already owns the path gets that same name back.
		assertEquals(first, map.createFileName("http://127.0.0.1/x/a b.mp3?t=1"));
		// Another URI with the same last segment gets a different free name, still inside the
		// directory.
		String second = map.createFileName("http://127.0.0.1/y/a b.mp3");
		assertNotEquals(first, second);
		assertTrue(second.startsWith(map.getDirectory()));
	}

	@Test
	public void mergeTakesMissingAndNewlyCachedItemsAsCopies() {
		AudioCacheMap mine = new AudioCacheMap(8, null);
		mine.setFlag("both cached", true);
		mine.setPath("both cached", "mine");
		mine.setPath("cached there", "mine");
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setFlag("both cached", true);
		other.setPath("both cached", "other");
		other.setFlag("cached there", true);
		other.setPath("cached there", "other");
		other.setPath("only there", "other");

		// Mine keeps its path where both items are cached, takes the other's item where only the
		// other's is cached, and adds the items it lacks.
		mine.mergeFrom(other);
		assertEquals("mine", mine.getItemPath("both cached"));
		assertEquals("other", mine.getItemPath("cached there"));
		assertTrue(mine.isCached("cached there"));
		assertEquals("other", mine.getItemPath("only there"));
		// Changing the other map after the merge leaves mine unchanged, so the merged item is a
		// copy.
		other.setPath("only there", "changed");
		assertEquals("other", mine.getItemPath("only there"));
	}
}
