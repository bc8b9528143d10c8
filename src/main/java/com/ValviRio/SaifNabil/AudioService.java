package com.ValviRio.SaifNabil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player service. The playlist manager tells it which playlist is now the one to play,
 * and it keeps that playlist. Playback itself is not part of this program.
 */
public class AudioService extends Service {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
