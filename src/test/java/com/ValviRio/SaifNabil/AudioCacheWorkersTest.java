/*
 * Robolectric tests that run the background services that AudioCacheService starts, namely
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, against a local HTTP
 * server and app-private cache files. Robolectric does not run a started service by itself, so a
 * test takes the next started intent with Broadcasts.runNext, which also checks its class, and
 * then waits on local broadcasts. The server answers any path with SONG, typed audio/mpeg for .mp3
 * paths and HTML otherwise, with 404 for paths containing "missing", and for "slow" paths it holds
 * the body after its first 1000 bytes until release counts down. stop destroys the service, frees
 * any held response, then stops the server.
 */
package com.ValviRio.SaifNabil;

import static com.ValviRio.SaifNabil.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
	/**
	 * Zero bytes except index 500, which serve sets, inside the first 1000 bytes that every
	 * response sends before any hold.
	 */
	private static final byte[] SONG = new byte[100000];
	/**
	 * Prefix of FileDownloader's own broadcast actions; tests append PROGRESS, ERROR or CANCELLED.
	 */
	private static final String DOWNLOADER = "com.ValviRio.SaifNabil.FileDownloader.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<AudioCacheService> controller =
			Robolectric.buildService(AudioCacheService.class).create();
	/**
	 * Holds a slow response until the test or stop counts it down; one count frees it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		SONG[500] = 7;
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			// The declared length is always the whole song, for a 404 too, and the downloader's
			// progress maximum is checked against it.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SONG.length);
			try (OutputStream body = exchange.getResponseBody()) {
				// The first 1000 bytes are flushed before any hold, so the downloader can report
				// progress while a slow response waits.
				body.write(SONG, 0, 1000);
				body.flush();
				if (path.contains("slow")) {
					// Blocks the server's handler thread, not the test thread.
					release.await();
				}
				body.write(SONG, 1000, SONG.length - 1000);
			} catch (InterruptedException e) {
				// The handler interface can throw only IOException, so the interruption is
				// wrapped.
				throw new RuntimeException(e);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		controller.destroy();
		// Frees a held slow response so stop(0) does not leave its handler blocked.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void download(String uri) {
		start(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
	}

	@Test
	public void downloadShowsProgressAndCachesTheServedBytes() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_DOWNLOADING, BROADCAST_ACTION_DOWNLOADED, BROADCAST_ACTION_SAVED);
		final List<Integer> progressShown = new ArrayList<>();
		// Reads the shown notification at each PROGRESS broadcast and records its progress
		// maximum.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
				progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		}, new IntentFilter(DOWNLOADER + "PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		String uri = url("/songs/a.mp3");

		// A fresh registered map, so the save below writes this map under its name.
		registerCacheMap("songs.cache", new AudioCacheMap(8, null));
		controller.get().switchCache("songs.cache", false);
		// An empty URI goes first; the one downloader run below is for uri.
		download("");
		download(uri);
		// The download runs off the main thread; await idles the main looper until its broadcasts
		// arrive.
		Broadcasts.runNext(FileDownloader.class);
		broadcasts.await(BROADCAST_ACTION_DOWNLOADING);
		assertEquals(uri, broadcasts.await(BROADCAST_ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		assertTrue(progressShown.contains(SONG.length));
		assertTrue(controller.get().isCached(uri));
		// The cached file must hold exactly the served bytes, so nothing was lost around the
		// 1000-byte flush.
		assertArrayEquals(SONG, Files.readAllBytes(new File(controller.get().getItemPath(uri)).toPath()));
		// After the download, the service starts a saver of the current map, which broadcasts
		// SAVED with the map's file name; by then the download notification has been removed.
		Broadcasts.runNext(AudioCacheSaver.class);
		assertEquals("songs.cache", broadcasts.await(BROADCAST_ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification));
		registerCacheMap("songs.cache", null);
	}

	@Test
	public void downloaderRefusesUnacceptableTypesAndFailedRequests() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_ERROR, DOWNLOADER + "ERROR");

		// /page is served as HTML, which the downloader refuses: the item ends in ERROR and is not
		// cached.
		download(url("/page"));
		Broadcasts.runNext(FileDownloader.class);
		broadcasts.await(BROADCAST_ACTION_ERROR);
		assertEquals(CacheItem.Status.ERROR, controller.get().getItem(url("/page")).status);
		assertFalse(controller.get().isCached(url("/page")));

		// Cleared so the next await cannot match the previous broadcast.
		broadcasts.received.clear();
		download(url("/missing.mp3"));
		Broadcasts.runNext(FileDownloader.class);
		// A 404 is reported through the downloader's own ERROR broadcast, with the status code in
		// its message.
		assertTrue(broadcasts.await(DOWNLOADER + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
	}

	@Test
	public void downloaderStoppedMidDownloadCancelsAndLeavesNoFile() throws Exception {
		Broadcasts broadcasts = new Broadcasts(DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED");
		download(url("/slow.mp3"));
		ServiceController<FileDownloader> downloader = Broadcasts.runNext(FileDownloader.class);

		// PROGRESS arrives once the first 1000 bytes are in, while the server still holds the
		// rest.
		broadcasts.await(DOWNLOADER + "PROGRESS");
		// Destroying the downloader mid-download, then freeing the response, must end in CANCELLED
		// with no partial file left at the item's path.
		downloader.destroy();
		release.countDown();
		broadcasts.await(DOWNLOADER + "CANCELLED");
		assertEquals(CacheItem.Status.CANCELLED, controller.get().getItem(url("/slow.mp3")).status);
		assertFalse(new File(controller.get().getItemPath(url("/slow.mp3"))).exists());
	}

	@Test
	public void saveWritesTheItemsAndSkipsAnUnchangedCache() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_SAVED);
		// Item a, with priority 3, exists before the save command, so the saved file holds it.
		controller.get().updateItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
		controller.get().setItemPriority("http://127.0.0.1/a.mp3", 3);
		Intent save = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache");
		start(save);
		// Puts b's change at least a millisecond after the save was started but before the saver
		// runs.
		Thread.sleep(2);
		controller.get().updateItemStatus("http://127.0.0.1/b.mp3", CacheItem.Status.QUEUED);
		Broadcasts.runNext(AudioCacheSaver.class);
		assertEquals("saved.cache", broadcasts.await(BROADCAST_ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
		CacheItem item = AudioCacheMap.load(app, "saved.cache").getItem("http://127.0.0.1/a.mp3");
		assertEquals(3, item.priority);
		assertEquals(CacheItem.Status.QUEUED, item.status);

		// The change made while the save ran is saved again, and then the cache counts as unchanged.
		start(save.putExtra(EXTRA_ONLY_IF_CHANGED, true));
		// putExtra above changed the same save intent, so this and the later start ask to save
		// only if changed.
		Broadcasts.runNext(AudioCacheSaver.class);
		Broadcasts.until(() -> broadcasts.count(BROADCAST_ACTION_SAVED) == 2);
		// Nothing changed since the second save, so the command starts no service.
		start(save);
		assertNull(shadowOf(app).getNextStartedService());
		registerCacheMap("saved.cache", null);
	}

	private void load(String filename) {
		// A null filename means the current cache file, as the load below shows.
		start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, filename));
		Broadcasts.runNext(AudioCacheLoader.class);
	}

	@Test
	public void switchingAndLoadingBringTheSavedItemsBack() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_LOADED);
		AudioCacheMap saved = new AudioCacheMap(8, null);
		saved.setFlag("http://127.0.0.1/a.mp3", true);
		saved.save(app, "switched.cache");

		// With true, the switch also starts a loader for the named file.
		controller.get().switchCache("switched.cache", true);
		Broadcasts.runNext(AudioCacheLoader.class);
		assertEquals("switched.cache", broadcasts.await(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(controller.get().isCached("http://127.0.0.1/a.mp3"));

		broadcasts.received.clear();
		// An item only in the current map, to check that loading does not remove it.
		controller.get().updateItemStatus("http://127.0.0.1/kept.mp3", CacheItem.Status.QUEUED);
		saved.setFlag("http://127.0.0.1/b.mp3", true);
		saved.save(app, "switched.cache");
		// Reloading the current file adds b from disk and keeps the item already in the map.
		load(null);
		broadcasts.await(BROADCAST_ACTION_LOADED);
		assertTrue(controller.get().isCached("http://127.0.0.1/b.mp3"));
		assertTrue(controller.get().hasItem("http://127.0.0.1/kept.mp3"));

		// A file other than the current one loads each time that it is asked for.
		String loaded = "com.ValviRio.SaifNabil.AudioCacheLoader.broadcast.LOADED";
		// The loader's own LOADED action.
		Broadcasts loader = new Broadcasts(loaded);
		saved.save(app, "other.cache");
		load("other.cache");
		loader.await(loaded);
		// Loading the same non-current file again runs the loader again, so a second LOADED
		// arrives.
		load("other.cache");
		Broadcasts.until(() -> loader.count(loaded) == 2);
		registerCacheMap("switched.cache", null);
		registerCacheMap("other.cache", null);
	}

	@Test
	public void loadingAMissingOrBrokenFileEndsInError() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_ERROR, BROADCAST_ACTION_LOADED);
		load("missing.cache");
		broadcasts.await(BROADCAST_ACTION_ERROR);

		broadcasts.received.clear();
		// A line with a key and a tab but not the fields a saved item has.
		try (FileOutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
			out.write("http://127.0.0.1/a.mp3\tno fields\n".getBytes("UTF-8"));
		}
		// The broken file ends in ERROR with no LOADED broadcast.
		load("broken.cache");
		broadcasts.await(BROADCAST_ACTION_ERROR);
		assertEquals(0, broadcasts.count(BROADCAST_ACTION_LOADED));
	}

	@Test
	public void downloadEndingUnderAnotherCacheIsRecordedThere() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_DOWNLOADED);
		AudioCacheMap first = new AudioCacheMap(8, null);
		registerCacheMap("first.cache", first);
		registerCacheMap("second.cache", new AudioCacheMap(8, null));
		controller.get().switchCache("first.cache", false);
		String uri = url("/songs/b.mp3");

		download(uri);
		// The switch happens after the download was started but before the downloader runs.
		controller.get().switchCache("second.cache", false);
		Broadcasts.runNext(FileDownloader.class);
		// The downloader finishes on a background thread and then starts the updater, so the test
		// waits for that start.
		Broadcasts.until(() -> shadowOf(app).peekNextStartedService() != null);
		Broadcasts.runNext(AudioCacheUpdater.class);
		assertEquals(uri, broadcasts.await(BROADCAST_ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		// The result goes to the map that was current when the download began, not to the current
		// one.
		assertTrue(first.isCached(uri));
		assertFalse(controller.get().hasItem(uri));
		registerCacheMap("first.cache", null);
		// After unregistering, the file on disk also holds the item as cached.
		assertTrue(AudioCacheMap.load(app, "first.cache").isCached(uri));
		registerCacheMap("second.cache", null);
	}

	@Test
	public void updaterWithNoMapOrFileReportsError() throws Exception {
		Broadcasts broadcasts = new Broadcasts("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.ERROR");
		// Neither a registered map nor a file named none.cache exists, so the updater reports
		// ERROR with the item's key.
		Robolectric.buildService(AudioCacheUpdater.class, new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)
				.putExtra(EXTRA_AUDIO_CACHE_FILENAME, "none.cache")
				.putExtra(EXTRA_KEY, "http://127.0.0.1/a.mp3")
				.putExtra(EXTRA_PATH, "/a.mp3")).create().startCommand(0, 1);
		assertEquals("http://127.0.0.1/a.mp3", broadcasts.await("com.ValviRio.SaifNabil.AudioCacheUpdater.broadcast.ERROR")
				.getStringExtra(EXTRA_KEY));
	}

	@Test
	public void loaderMergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
		Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_LOADED);
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setFlag("http://127.0.0.1/other.mp3", true);
		other.save(app, "other.cache");
		registerCacheMap("current.cache", new AudioCacheMap(8, null));
		controller.get().switchCache("current.cache", false);
		controller.get().updateItemStatus("http://127.0.0.1/current.mp3", CacheItem.Status.QUEUED);

		// Merge-and-delete folds the other file into the current map, keeping the map's own items.
		Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA_FILENAME, "other.cache")
				.putExtra(EXTRA_MERGE_AND_DELETE, true)).create().startCommand(0, 1);
		assertEquals("other.cache", broadcasts.await(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(controller.get().isCached("http://127.0.0.1/other.mp3"));
		assertTrue(controller.get().hasItem("http://127.0.0.1/current.mp3"));
		// The merged file's name is not left registered.
		assertNull(getCacheMap("other.cache"));
		// The file is deleted after LOADED is sent, so the test waits for it to go.
		Broadcasts.until(() -> !app.getFileStreamPath("other.cache").exists());
		assertFalse(app.getFileStreamPath("other.cache").exists());
		registerCacheMap("current.cache", null);
	}
}
