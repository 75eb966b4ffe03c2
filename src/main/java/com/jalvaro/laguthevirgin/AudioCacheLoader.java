/*
 * An IntentService that loads one named cache file on its worker thread and publishes the map
 * through AudioCacheService for other components to use. It reports the outcome by a local
 * broadcast whose action names the result.
 */
package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (the app's private files) into a new map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. FILENAME and MERGE_AND_DELETE are passed back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
		String action;

		try {
			// The map is registered only after the whole file has been read, so a failed read
			// leaves any earlier registration under f as it was.
			AudioCacheService.putCache(f, AudioCacheMap.load(this, f));
			action = "com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			action = "com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.ERROR";
		}

		final Intent done = new Intent(action);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);
		// MERGE_AND_DELETE is false when the request did not carry it.
		done.putExtra("com.jalvaro.laguthevirgin.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
