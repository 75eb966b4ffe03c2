/*
 * A foreground IntentService that saves the map registered under a file name into that private
 * file. onStartCommand puts up the notification at once. onHandleIntent then writes the file,
 * broadcasts SAVED, CANCELLED or ERROR with the file name, and drops the notification.
 * startForeground is shared with AudioCacheUpdater, so both services post in the same
 * "audio_cache" channel.
 */
package com.jalvaro.laguthevirgin;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * private files and broadcasts SAVED; CANCELLED when no map is registered under the name, so there
 * is nothing to write; ERROR when writing fails. FILENAME is passed back.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Started with startForegroundService: the notification must go up now, not when the
		// worker thread gets to the intent.
		AudioCacheSaver.startForeground(this, R.id.audio_cache_saver_notification);
		// The superclass queues the intent for the worker thread and stops the service once the
		// queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
		// Read when the worker reaches the intent, so changes made to the map up to then are
		// included in the file.
		final AudioCacheMap map = AudioCacheService.getCache(f);
		String action = "com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.CANCELLED";

		if (map != null) {
			try {
				map.save(this, f);
				action = "com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.ERROR";
			}
		}

		final Intent done = new Intent(action);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);

		// Runs after the broadcast on every path, including CANCELLED and ERROR, so the
		// notification never stays up.
		this.stopForeground(true);
	}

	/**
	 * Makes a service started with startForegroundService (this one, AudioCacheUpdater) a
	 * foreground service, in AudioCacheService's notification channel.
	 */
	static void startForeground(final Service service, final int notificationId) {
		// Channels exist only from API 26; creating an existing channel again leaves it unchanged,
		// so this may run on every start.
		if (Build.VERSION.SDK_INT >= 26) {
			final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}

		// Each service passes its own notification id, so the saver's and the updater's
		// notifications are separate.
		service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.build());
	}
}
