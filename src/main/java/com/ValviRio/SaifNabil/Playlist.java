/*
 * Holds a playlist in memory and the two ways one is produced: PlaylistLoader reads or writes it
 * as a JSON document in a private app file, and PlaylistExpander assembles it from four parallel
 * string arrays. Both keep a small state machine that another thread may set to CANCELLED. Their
 * own transitions change state only from an expected value, so a cancel set meanwhile stays in
 * place. The constructor taking a loader copies that loader's result into a new object that shares
 * the same Track instances.
 */
package com.ValviRio.SaifNabil;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A playlist: its tracks, the track and position that playback has reached, repeat and shuffle.
 */
public class Playlist {
	/**
	 * Immutable, so playlists copied from one another can share Track objects.
	 */
	static final class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	String id = "";
	String name = "";
	int currentTrack;
	long currentPosition;
	boolean repeat;
	boolean shuffle;
	final ArrayList<Track> tracks = new ArrayList<>();

	private Playlist() {
	}

	/**
	 * The playlist that the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Needs a loader whose load finished, or one built with a playlist; otherwise read is
		// null.
		Playlist read = loader.playlist;
		id = read.id;
		name = read.name;
		currentTrack = read.currentTrack;
		currentPosition = read.currentPosition;
		repeat = read.repeat;
		shuffle = read.shuffle;
		tracks.addAll(read.tracks);
	}

	/**
	 * Loads a playlist from the app's file of a name, or saves one there, as JSON with the time
	 * that it was saved.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Set by load from the file's saved time, in milliseconds since the epoch; save does not
		 * set it.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		// A cancel that comes meanwhile is kept.
		private synchronized void move(LoaderState from, LoaderState to) {
			if (state == from) {
				state = to;
			}
		}

		void load(Context context, String filename) throws IOException {
			// If the loader is already CANCELLED, the state stays CANCELLED and the file is still
			// read, but the later move from RUNNING to DONE does nothing.
			move(LoaderState.PENDING, LoaderState.RUNNING);
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				for (int n; (n = reader.read(buffer)) > 0; ) {
					text.append(buffer, 0, n);
				}
			}
			try {
				// A missing key or wrong type throws JSONException, which marks FAILED without
				// rethrowing; I/O errors, including FileNotFoundException, propagate and leave the
				// state RUNNING.
				JSONObject data = new JSONObject(text.toString());
				Playlist read = new Playlist();
				read.id = data.getString("id");
				read.name = data.getString("name");
				read.currentTrack = data.getInt("currentTrack");
				read.currentPosition = data.getLong("currentPosition");
				read.repeat = data.getBoolean("repeat");
				read.shuffle = data.getBoolean("shuffle");
				JSONArray tracks = data.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new Track(track.getString("file"), track.getString("title"),
							track.getString("description"), track.getString("trackType")));
				}
				// timestamp and playlist are set only once every field has parsed.
				timestamp = data.getLong("timestamp");
				playlist = read;
				move(LoaderState.RUNNING, LoaderState.DONE);
			} catch (JSONException e) {
				move(LoaderState.RUNNING, LoaderState.FAILED);
			}
		}

		void save(Context context, String filename) throws IOException {
			// An IOException skips the final move, so the state stays RUNNING.
			move(LoaderState.PENDING, LoaderState.RUNNING);
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject()
							.put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}
				writer.write(new JSONObject()
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("currentTrack", playlist.currentTrack)
						.put("currentPosition", playlist.currentPosition)
						.put("repeat", playlist.repeat)
						.put("shuffle", playlist.shuffle)
						.put("tracks", tracks)
						.put("timestamp", System.currentTimeMillis())
						.toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
			move(LoaderState.RUNNING, LoaderState.DONE);
		}
	}

	/**
	 * Builds a playlist with one track for each entry of the arrays handed to setTracks.
	 */
	static class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

		volatile ExpanderState state = ExpanderState.PENDING;
		int currentTrack;
		long currentPosition;
		boolean repeat;
		boolean shuffle;
		private final String id;
		private final String name;
		private String[] files, titles, descriptions, trackTypes;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Must be called before build, which reads all four arrays without a null check.
		 */
		PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Unconditional, so a cancel even after DONE makes isCancelled true.
		 */
		synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Null when cancelled, or when the arrays differ in length.
		 */
		Playlist build() {
			synchronized (this) {
				if (state == ExpanderState.PENDING) {
					state = ExpanderState.RUNNING;
				}
			}
			Playlist playlist = null;
			// Example: three files with two titles fails this check, so no playlist is built and
			// build returns null with the state at DONE.
			if (titles.length == files.length && descriptions.length == files.length && trackTypes.length == files.length) {
				playlist = new Playlist();
				playlist.id = id;
				playlist.name = name;
				playlist.currentTrack = currentTrack;
				playlist.currentPosition = currentPosition;
				playlist.repeat = repeat;
				playlist.shuffle = shuffle;
				// The cancel is checked before each track, so the loop stops early and the partial
				// playlist is discarded at the return.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
				}
			}
			synchronized (this) {
				if (state == ExpanderState.RUNNING) {
					state = ExpanderState.DONE;
				}
			}
			// Checked once more at the end, so a cancel that arrives after the loop still yields
			// null.
			return isCancelled() ? null : playlist;
		}
	}
}
