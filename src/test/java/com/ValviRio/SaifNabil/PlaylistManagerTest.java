/*
 * Tests PlaylistManager under Robolectric by starting it with intents and checking the broadcasts
 * it sends back, their STATUS extras, the shared playlist and AudioService.playlist. Before each
 * test, sharePlaylist shares a playlist "mix" with no tracks, track 1, position 4200, and repeat
 * and shuffle on. It also clears AudioService.playlist. Tests save that playlist to the app's
 * files, load it back, expand it from resource arrays, or cancel. Each test then reads the replies
 * through the Broadcasts helper.
 */
package com.ValviRio.SaifNabil;

import static com.ValviRio.SaifNabil.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = getPackagePrefix();
	/**
	 * Spelled out in full rather than built from PREFIX, so extra keys stay fixed even if the
	 * package prefix changes.
	 */
	private static final String EXTRA = "com.ValviRio.SaifNabil.PlaylistManager.extra.";
	private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listens for these five reply actions into received. JUnit builds a new instance per test, so
	 * each test starts with an empty list and a freshly created service.
	 */
	private final Broadcasts broadcasts = new Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
	/**
	 * startCommand(0, 1) later calls onStartCommand with flags 0 and start id 1.
	 */
	private final ServiceController<PlaylistManager> manager =
			Robolectric.buildService(PlaylistManager.class).create();

	@Before
	public void sharePlaylist() {
		// The empty track arrays leave the playlist without tracks until EXPAND fills them. The
		// playback values set here are checked after load and expand to show both keep them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix");
		expander.currentTrack = 1;
		expander.currentPosition = 4200L;
		expander.repeat = true;
		expander.shuffle = true;
		setSharedPlaylist(
				expander.setTracks(new String[0], new String[0], new String[0], new String[0]).build());
		// Cleared so the assertSame checks can show that a successful load or expand set it.
		AudioService.playlist = null;
	}

	private Intent request(String action) {
		return new Intent(PREFIX + "action." + action);
	}

	/** Hands the intent to the manager as Android would and returns its first reply of that action. */
	private Intent send(Intent intent, String reply) throws InterruptedException {
		// Cleared first so that await and statuses() see only replies to this command.
		broadcasts.received.clear();
		manager.withIntent(intent).startCommand(0, 1);
		return broadcasts.await(reply);
	}

	private Intent expand() {
		// The expand test expects two tracks from these resource arrays.
		return request("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private String status(Intent reply) {
		return reply.getStringExtra(EXTRA + "STATUS");
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent reply : broadcasts.received) {
			statuses.add(status(reply));
		}
		return statuses;
	}

	@Test
	public void saveWritesTheSharedPlaylistOrReportsWhy() throws Exception {
		send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"), SAVED);
		assertTrue(app.getFileStreamPath("mix.json").exists());

		// An empty filename fails with ERROR_SAVING. So does saving with no shared playlist.
		assertEquals("ERROR_SAVING", status(send(request("SAVE").putExtra(EXTRA + "FILENAME", ""), ERROR)));
		setSharedPlaylist(null);
		assertEquals("ERROR_SAVING", status(send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"), ERROR)));
	}

	@Test
	public void loadSharesThePlaylistAndTellsTheAudioService() throws Exception {
		send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"), SAVED);
		setSharedPlaylist(null);

		Intent loaded = send(createLoadIntent(app, "mix.json"), LOADED);
		assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = getSharedPlaylist();
		assertEquals("Mix", playlist.name);
		assertEquals(4200L, playlist.currentPosition);
		assertSame(playlist, AudioService.playlist);
	}

	@Test
	public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
		assertEquals("NOT_FOUND", status(send(
				createLoadIntent(app, "none.json"), NOT_LOADED)));

		send(request("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"), SAVED);
		// Sleeping 20 ms makes the file older than the 10 ms maximum age, so the load reports
		// STALE instead of loading.
		Thread.sleep(20);
		assertEquals("STALE", status(send(request("LOAD").putExtra(EXTRA + "FILENAME", "mix.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), NOT_LOADED)));

		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// JSON holding only an id. The load replies NOT_LOADED with status LOADING, and
			// readStatus then still reports LOADING.
			out.write("{\"id\": \"mix\"}".getBytes("UTF-8"));
		}
		assertEquals("LOADING", status(send(
				createLoadIntent(app, "broken.json"), NOT_LOADED)));
		assertEquals(PlaylistStatus.LOADING, readStatus(app));
		assertTrue(isLoadingOrExpanding(app));
		assertFalse(isSavingOrExpanding(app));
		assertFalse(isExpanding(app));

		// An empty filename is an error rather than NOT_FOUND, and AudioService.playlist stays
		// null because no load succeeded.
		assertEquals("ERROR_LOADING", status(send(
				createLoadIntent(app, ""), ERROR)));
		assertNull(AudioService.playlist);
	}

	@Test
	public void expandGivesTheTracksKeepsPlaybackAndCanSave() throws Exception {
		Intent expanded = send(expand().putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), EXPANDED);
		assertEquals("mix", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = getSharedPlaylist();
		assertSame(playlist, AudioService.playlist);
		assertEquals(2, playlist.tracks.size());
		assertEquals("Track 2", playlist.tracks.get(1).title);
		// Expansion keeps the playback state: track 1 and position 4200 from sharePlaylist survive
		// the new track list.
		assertEquals(1, playlist.currentTrack);
		assertEquals(4200L, playlist.currentPosition);
		assertTrue(playlist.repeat && playlist.shuffle);
		broadcasts.await(SAVED);

		send(createLoadIntent(app, "expanded.json"), LOADED);
		Playlist loaded = getSharedPlaylist();
		assertEquals("track1.mp3", loaded.tracks.get(0).file);
		assertEquals("The second track", loaded.tracks.get(1).description);
		assertEquals("audio", loaded.tracks.get(1).trackType);
	}

	@Test
	public void expandWithUnevenArraysOrNoPlaylistFails() throws Exception {
		// Two framework arrays of different lengths stand in for files and titles, so the four
		// arrays are uneven.
		assertEquals("ERROR_EXPANDING", status(send(expand()
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.imProtocols), ERROR)));
		setSharedPlaylist(null);
		assertEquals("ERROR_EXPANDING", status(send(expand(), ERROR)));
	}

	@Test
	public void cancelEndsLaterLoadsAndExpansionsAsCancelled() throws Exception {
		// Commands go straight to the controller, not through send, so received keeps every reply.
		// CANCEL comes first, so the expand and the load of a missing file each reply cancelled.
		// For the load, that replaces NOT_FOUND.
		manager.withIntent(request("CANCEL")).startCommand(0, 1);
		manager.withIntent(expand()).startCommand(0, 1);
		manager.withIntent(createLoadIntent(app, "none.json")).startCommand(0, 1);
		// No single await covers both replies, so this waits until the last expected status
		// appears.
		Broadcasts.until(() -> statuses().contains("CANCELLED_LOADING"));
		assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), statuses());
		// The recorded status is the one from the last command.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
	}
}
