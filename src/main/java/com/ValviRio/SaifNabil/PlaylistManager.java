/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the instance field and in private shared preferences, so the static is...() checks can read
 * progress from any component without a reference to the service. A loaded or expanded playlist is
 * kept in a static field, which later expand and save requests read. A cancel request is handled
 * in onStartCommand instead of waiting in the queue, and marks the current loader or expander
 * cancelled so that the worker reports a CANCELLED_ status.
 */
package com.ValviRio.SaifNabil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.ValviRio.SaifNabil.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ValviRio.SaifNabil.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ValviRio.SaifNabil.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValviRio.SaifNabil.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValviRio.SaifNabil.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValviRio.SaifNabil.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValviRio.SaifNabil.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ValviRio.SaifNabil.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.ValviRio.SaifNabil.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by all instances and by callers through getSharedPlaylist and setSharedPlaylist; a
	 * successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * A max age of zero turns off the freshness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				ACTION_LOAD,
				null, context, PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is young enough.
	 * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, and is left unchanged when the
	 * loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The clock is read before loading, so age is measured from the start of the request.
			// Example: maxAge of one day (86,400,000 ms) and a timestamp two days old gives an age
			// of 172,800,000, which is larger, so the status is STALE and the result is null.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!(loader.isCancelled()) &&
					!(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
				long age = currentTime - loader.timestamp;
				// A non-positive maxAge accepts any age. Otherwise a negative age, from a
				// timestamp later than the start time, is treated as stale as well.
				if (maxAge <= 0L ||
						(age >= 0L && age <= maxAge)) {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN when none is stored yet.
	 * The value is kept as the enum name and turned back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((data != null) &&
				(data.contains(PREF_STATUS))) {
			result = PlaylistStatus.valueOf(
					data.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Equals the leading part of every ACTION_ and BROADCAST_ name above.
	 */
	public static String getPackagePrefix() {
		return "com.ValviRio.SaifNabil.Audioplayer_1607246685_250f649ecb.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any file
	 * work. Otherwise SAVING is set first, so onDestroy leaves alone the loader used for writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Writing reuses the loader type, built from the in-memory playlist, and stores it in
			// the field that onDestroy and onStartCommand inspect.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step: broadcasts read the field, while the
	 * static checks read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String preferenceId, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceId, value.name());
				// commit blocks the worker thread until the value is written.
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name, so receivers can tell which step
	 * failed. Filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read only the persisted status, so they report whatever setStatus last stored,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast path finds the manager
		// set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted. A load or expansion that is pending or running is
		// marked cancelled, and onHandleIntent checks for that after the call returns.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(
						(loader.state == Playlist.PlaylistLoader.LoaderState.PENDING)
								||
								(loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
				)) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
						||
						(expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding sees
				// the request at once. Without the max-age extra, the limit below falls back to
				// one day.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (
						(filename == null) ||
								("".equals(filename))
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a cancel that arrives during the
					// load overrides any result, even a loaded playlist.
					if (
							(cancelled) ||
									((loader != null) && (loader.isCancelled())) ||
									((expander != null) && (expander.isCancelled()))
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The static copy is set before the broadcast, so receivers that call
						// getSharedPlaylist find the new playlist.
						sharedPlaylist = playlist;
						msg.putExtra(EXTRA_FILENAME, filename);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(msg);
						return;
					}
					// Reached for a stale, missing, unreadable or failed load. The status extra
					// carries whatever loadPlaylist left, which is still LOADING when the loader
					// failed.
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(msg);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or by setSharedPlaylist.
				// Without one there is nothing to expand.
				Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				// The id is captured here so that error broadcasts can name the playlist even when
				// expansion gives no result.
				final String playlistId = playlist.id;
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns the save off here. A missing filename leaves the
				// choice to the extra, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel received before this point stops the request before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						// Each array holds one field of every track, in the same order.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Playback fields are copied onto the expander before build, so they can
						// carry over to the expanded playlist.
						expander.currentTrack = playlist.currentTrack;
						expander.repeat = playlist.repeat;
						expander.currentPosition = playlist.currentPosition;
						expander.shuffle = playlist.shuffle;
						expanded = expander.setTracks(
								files,
								titles,
								descriptions,
								trackTypes)
								.build();
					}
				}
				// The expander may be cancelled from onStartCommand while build runs, so
				// cancellation is checked before the result is used.
				if (
						(expander != null) &&
								(expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						// The optional save runs only after the EXPANDED broadcast, so receivers
						// learn of the expansion before saving begins.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expanded;
						msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(msg);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						// Reached when resources were unavailable or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well, before savePlaylist checks its inputs, so
				// isSavingOrExpanding reports true at once.
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// The static playlist is the one saved; the intent supplies only the filename.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to onHandleIntent one at a time on its worker thread. Acting
		// on a cancel here, on the main thread, avoids waiting behind the request that is running.
		if ((intent != null) &&
				(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels a loader or expander that is
			// still pending or running.
			stopSelf();
		}
		// The intent still goes to the superclass, which queues it for the worker like any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
