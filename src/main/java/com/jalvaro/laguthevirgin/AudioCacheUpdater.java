/*
 * A foreground IntentService that records a finished download in a cache other than the live one.
 * It takes that cache's registered map or loads its file, sets the entry's file name, downloaded
 * flag and DOWNLOADED status, and saves the file. The outcome is broadcast with every extra of the
 * request copied, so the receiver can carry on with AUTOPLAY.
 */
package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action com.jalvaro.laguthevirgin.AudioCacheUpdater.action.SET_DOWNLOADED: marks KEY downloaded
 * at PATH in another cache than the current one, AUDIO_CACHE_FILENAME (its registered map, else its
 * file), and saves that file. Broadcasts SAVED; CANCELLED when that cache exists neither in memory
 * nor on disk (merged away or never saved); ERROR when it cannot be read or written. The request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...) are passed back.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Started with startForegroundService, like the saver
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.KEY");
		final String path = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.PATH");
		// A registered map is changed in place, so anyone holding it sees the new state without
		// reloading.
		AudioCacheMap map = AudioCacheService.getCache(f);
		String action = "com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.ERROR";

		try {
			if (map == null) {
				map = AudioCacheMap.load(this, f);
			}
			// Only the file's name is kept: getPath joins it back onto the map's directory.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.save(this, f);
			action = "com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.SAVED";
		} catch (FileNotFoundException e) {
			// map is still null only when the cache file itself is missing
			if (map == null) {
				action = "com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.CANCELLED";
			}
		} catch (IOException | IllegalArgumentException e) {
			// action stays ERROR
		}

		final Intent done = new Intent(action);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies all the request's extras, so callers get back whatever else they
		// attached as well.
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);

		// Runs whatever the outcome, as in AudioCacheSaver.
		this.stopForeground(true);
	}
}
