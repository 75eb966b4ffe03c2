/*
 * An Android service keeps an in-memory map of audio downloads for one named cache file. It queues
 * downloads through a FileDownloader service and saves or restores the map through AudioCacheSaver
 * and AudioCacheLoader services. Those services report back by local broadcasts, and four inner
 * receivers registered in onCreate turn them into map updates and into this service's own
 * AudioCache broadcasts. A static registry keyed by file name holds the maps, so the intents sent
 * to those services carry only the name. The service goes foreground when it queues a download;
 * when activeDownloads falls back to zero it saves the map if it changed and leaves the
 * foreground. Clients either bind through LocalBinder and call the public methods, or send action
 * intents to onStartCommand.
 */
package com.jalvaro.laguthevirgin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements BackgroundTask
{
	/**
	 * Process-wide registry of cache maps keyed by cache file name, created lazily by putCache and
	 * shared by every instance of the service through the static methods.
	 */
	private static Map<String, AudioCacheMap> caches;

	// Implementation
	LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to; downloads are tagged with it so the
     * downloader receiver can tell whether a finished download still belongs to the active cache.
     */
    String currentFileName = "";
	/**
	 * Name of the file whose save is in flight, or "" when none; startSaver refuses a second save
	 * for the same name and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the file being loaded, or ""; loadCache skips a repeat request for it, and the
	 * loader receiver reports cancel, not-found and error results only when they match it.
	 */
	private String loadingFileName;
	/**
	 * A load meant to run once the in-flight save finishes; each saver result starts it when it is
	 * non-empty and then clears it.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Millisecond timestamps: lastChangeTime moves on every status change, finished load or merge,
	 * and lastSaveTime moves on each confirmed save; isDirty compares the two.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of queued downloads still expected to report back; each decrement is clamped at zero,
	 * and reaching zero triggers the save and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URLs queued by download() or reported as DOWNLOADING and not yet finished; it is set to null
	 * rather than left empty once its last entry is removed, which is why every reader checks for
	 * null.
	 */
	private Set<String> pendingDownloads;

	// Services and receivers
	private NotificationManager notificationManager;
	/**
	 * Created lazily and reused, so the text and progress set by one update carry into the next
	 * build unless overwritten; download() resets the text to "" when it goes foreground.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Callbacks
	private BackgroundTask.CacheStatusListener listener;
	/**
	 * Reports the map's own file deletions, either as a DELETED broadcast or as an ERROR broadcast
	 * carrying the unable_to_delete_file message with the path.
	 */
	private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after cacheMapListener, so its initializer sees a non-null listener, since Java
	 * runs field initializers in textual order; statusListener is declared later, so onCreate
	 * attaches it instead.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

	/**
	 * Relays every map status change: it marks the cache as changed for isDirty, broadcasts
	 * STATUS_CHANGE with the status enum name and the key, and forwards the change to the optional
	 * external listener.
	 */
	private BackgroundTask.CacheStatusListener statusListener = new BackgroundTask.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.jalvaro.laguthevirgin.extra.STATUS", status.name());
			intent.putExtra("com.jalvaro.laguthevirgin.extra.FILE", key);

			localBroadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Registers c under f, or removes the entry when c is null, because a ConcurrentHashMap cannot
	 * hold null values; null or empty names are ignored.
	 */
	public static void putCache(String f, AudioCacheMap c)
	{
		if (f != null && f.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (caches != null)
			{
				if (c != null)
				{
					caches.put(f, c);
				}
				else
				{
					caches.remove(f);
				}
			}
		}
	}

	/**
	 * Reads the notfound_ flag that markNotFound writes into the service's private preferences; f
	 * must be non-null, and an empty name or a missing flag yields false.
	 */
	static boolean isNotFound(Context app, String f)
	{
		boolean notFound = false;

		if (f.length() > 0)
		{
			SharedPreferences p = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (p != null)
			{
				notFound = p.getBoolean("notfound_" + f, false);
			}
		}

		return notFound;
	}

	/**
	 * Saves the current map only when something changed since the last confirmed save; it runs
	 * whenever the download count drops to zero and on destroy.
	 */
	private void saveIfChanged()
	{
		if (isDirty())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Publishes the map in the static registry so the saver intent needs to carry only the name,
	 * then starts the saver as a foreground service. A request for the name already being saved is
	 * dropped, so two quick saves of one file start one saver; saves of different names are not
	 * blocked.
	 */
	private void startSaver(String f, AudioCacheMap c)
	{
		if (f != null && f.length() > 0 && c != null)
		{
			if (!f.equals(savingFileName)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.putCache(f, c);

				saverIntent.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);
				savingFileName = f;

				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	/**
	 * Returns null when the name is null or empty, when the registry was never created, or when
	 * nothing is registered under that name.
	 */
	public static AudioCacheMap getCache(String f)
	{
		AudioCacheMap c = null;

		if (f != null && f.length() > 0 && caches != null)
		{
			c = caches.get(f);
		}

		return c;
	}

	/**
	 * Persists a notfound_ flag so that isNotFound later reports the file as absent; apply()
	 * writes asynchronously, and null or empty names are ignored.
	 */
	private static void markNotFound(Context app, String f) {
		if (f != null && f.length() > 0)
		{
			SharedPreferences p = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();

				if (e != null)
				{
					e.putBoolean("notfound_" + f, true);
					e.apply();
				}
			}
		}
	}

	/**
	 * The builder uses the "audio_cache" channel that onCreate creates on API 26 and later; it is
	 * ongoing and alerts only once, so repeated progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Dirty only when the last change is strictly later than the last save: a change at 1000 ms
	 * after a save at 900 ms is dirty. At startup both values are 0, so nothing is saved until
	 * something changes.
	 */
	private boolean isDirty()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Handles saver results and ignores any whose name differs from savingFileName. Each outcome
	 * ends the save by clearing savingFileName and starts any pending load. Only SAVED advances
	 * lastSaveTime and is relayed as this service's SAVED broadcast; CANCELLED is relayed, and
	 * ERROR becomes an error broadcast with an empty FILE extra.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String f;

			if ("com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				if (f != null && f.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();

					Intent saved = new Intent();
					saved.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);

					localBroadcastManager.sendBroadcast(saved);

					// The saving file name is no longer active
					savingFileName = "";

					// If there's a pending load, do it now
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				if (f != null && f.equals(savingFileName)) {
					broadcastCancelled(f);

					// The saving file name is no longer active
					savingFileName = "";

					// If there's a pending load, do it now
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				if (f != null && f.equals(savingFileName)) {
					broadcastEmptyError();

					// The saving file name is no longer active
					savingFileName = "";

					// If there's a pending load, do it now
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Tells listeners that an item's file is gone, with the item key as FROM_URI and the file path
	 * as TO_PATH, the same extras layout the download broadcasts use.
	 */
	final void broadcastDeleted(String key, String path)
	{
		Intent deleted = new Intent();
		deleted.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", key);
		deleted.putExtra("com.jalvaro.laguthevirgin.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(deleted);
	}

    final void broadcastDownloaded(String key, String path)
    {
		Intent downloaded = new Intent();
		downloaded.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", key);
		downloaded.putExtra("com.jalvaro.laguthevirgin.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloaded);
	}

	/**
	 * Error tied to one item key, carrying a readable message.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent error = new Intent();
		error.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.jalvaro.laguthevirgin.extra.ERROR_MESSAGE", message);
		error.putExtra("com.jalvaro.laguthevirgin.extra.FILE", key);

		localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when there is no item or message
	 * to report.
	 */
	final void broadcastEmptyError() {
		Intent error = new Intent();
		error.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.jalvaro.laguthevirgin.extra.FILE", "");

		localBroadcastManager.sendBroadcast(error);
	}

	final void broadcastCancelled(String f)
	{
		Intent cancelled = new Intent();
		cancelled.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);

		localBroadcastManager.sendBroadcast(cancelled);
	}

	/**
	 * An ArraySet keeps one entry per URL, so a URL that is both queued and later reported as
	 * DOWNLOADING is stored once.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	final void saveCache(String f) {
		startSaver(f, cacheMap);
	}

	/**
	 * Makes f the active cache. If a map for f is already registered, it takes over this service's
	 * listeners and, when mergeExisting is set, absorbs the current map before replacing it.
	 * Otherwise a fresh empty map is registered under f and a load from disk is started, and the
	 * LOADED result later runs this method again.
	 */
	final void setCurrentFile(String f, boolean mergeExisting) {
		AudioCacheMap newCache = getCache(f);

		if (newCache != null) {
			newCache.mapListener = cacheMapListener;
			newCache.statusListener = statusListener;

			if (mergeExisting && cacheMap != null && newCache != cacheMap) {
				newCache.merge(cacheMap);
			}

			cacheMap = newCache;
		} else {
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusListener = statusListener;

			putCache(f, cacheMap);
            loadCache(f);
        }

		currentFileName = f;
	}

	/**
	 * This setter and the three below pass straight to the active map, and they do nothing once
	 * onDestroy has cleared it.
	 */
	public final void setItemStatus(String key, CacheItem.CacheStatus s) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, s);
		}
	}

	public final void setItemComplete(String key, boolean success) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, success);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setPosition(String key, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(key, position);
		}
	}

	/**
	 * Returns true when the URL is already pending, its file is already cached, or a downloader
	 * was started. It returns false when there is no map, the URL is null or empty, or the device
	 * is offline. With overwrite false, a map that marks the URL downloaded and a file that exists
	 * on disk, no network is used: the status becomes READY and ALREADY_IN_CACHE is broadcast.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url)) {
			return true;
		}

		if (cacheMap != null) {
			if (url != null && url.length() > 0) {
				// With overwrite true, or when the map's file is missing on disk, execution falls
				// through and the file is fetched again.
				if (overwrite == false) {
					// Don't overwrite an existing download if we have the file
					if (cacheMap.isDownloaded(url)) {
						String path = cacheMap.getPath(url);
						File f = new File(path);

						if (f.exists()) {
							cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
							// The item already exists, we're done
							Intent already = new Intent();
							already.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.ALREADY_IN_CACHE");
							already.addCategory(Intent.CATEGORY_DEFAULT);
							already.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", url);
							already.putExtra("com.jalvaro.laguthevirgin.extra.TO_PATH", path);

							localBroadcastManager.sendBroadcast(already);

							return true;
						}
					}
				}

				if (ConnectivityUtils.isConnected() == true) {
					// Counted and shown only for a download that is queued, since only its
					// DOWNLOADED, CANCELLED or ERROR broadcast counts it down.
					++activeDownloads;

					// Update the notification
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();

					// Going foreground with each queued download keeps the service running while
					// downloads are active; PROGRESS later updates the same notification id, and
					// stopForeground removes it when the count reaches zero.
					startForeground(R.id.audio_download_notification, notification);

					cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

					// Queue the download
					File dir = new File(cacheMap.getDirectory());
					// The result of mkdirs is not checked; the file name is stored in the map
					// before the intent is built, so getPath returns the target passed as TO_PATH.
					dir.mkdirs();

					String f = cacheMap.createFileName(url);
					cacheMap.setFileName(url, f);

					// Queue a downloader for the new URL
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", url);
					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.TO_PATH", cacheMap.getPath(url));

					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache file active now; if the active file changes
					// before the download finishes, the receiver treats it as non-primary and
					// hands it to the updater.
					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUDIO_CACHE_FILENAME", currentFileName);

					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null) {
						downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					downloadIntent.putExtra("com.jalvaro.laguthevirgin.extra.OVERWRITE", false);

					ArrayList<String> extraTypes = new ArrayList<>();
					extraTypes.add("text/html");

					downloadIntent.putStringArrayListExtra("com.jalvaro.laguthevirgin.extra.UNACCEPTABLE_MIME_TYPES", extraTypes);

					startService(downloadIntent);

					// Recorded after the downloader starts; from then on the isPending check at
					// the top of this method turns repeat requests for the URL into no-ops until a
					// result removes it.
					addPendingDownload(url);

					return true;
				}
			}
		}

		return false;
	}

	public final boolean enqueueDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Null-safe membership test: false when the set was never created, was emptied, or the key is
	 * null.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Only items the map marks downloaded are handled. An existing file is deleted on a background
	 * task and true returns at once, while the map update and the DELETED or error broadcast
	 * happen only in the callback. A missing file just resets the item to not downloaded and
	 * READY, and an empty path returns true with no change.
	 */
	public final boolean deleteItem(final String key) {
		if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isDownloaded(key)) {
			final String path = cacheMap.getPath(key);

			if (path != null && path.length() > 0) {
				File file = new File(path);

				if (file.exists()) {
					// Delete the item
					FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onDeleteFinished(boolean deleted) {
							if (deleted) {
								// Mark as not downloaded
								cacheMap.setDownloaded(key, false);
								// Reset status to 'ready'
								cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
								// Broadcast
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});

					deleter.execute(path);

					return true;
				}

				// Mark as not downloaded
				cacheMap.setDownloaded(key, false);
				// Reset status to 'ready'
				cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
			}

			return true;
		}

		return false;
	}

	/**
	 * After onDestroy the map is null, so these queries return defaults: an empty item, false, or
	 * "".
	 */
	public final CacheItem getItem(String key) {
		CacheItem item;

		if (cacheMap != null) {
			item = cacheMap.getItem(key);
		} else {
			item = CacheItem.empty();
		}

		return item;
	}

	public final boolean hasItem(String key) {
		boolean result = false;

		if (cacheMap != null) {
			result = cacheMap.hasItem(key);
		}

		return result;
	}

	public final boolean isCached(String key) {
		boolean result = false;

		if (cacheMap != null) {
			result = cacheMap.isDownloaded(key);
		}

		return result;
	}

	public final String getItemPath(String key) {
		String path = "";

		if (cacheMap != null) {
			path = cacheMap.getPath(key);
		}

		return path;
	}

	/**
	 * Handles FileDownloader broadcasts. A result is applied to the active map when its download
	 * was tagged with currentFileName or when the active map already holds its URL. Other results
	 * are ignored, except that DOWNLOADED is always passed to the updater for downloads tagged
	 * with another file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean primaryDownload = false;
			String url;
			String f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.AUDIO_CACHE_FILENAME");

			// This is the primary download for the active cache
			if (f != null && f.equals(currentFileName)) {
				primaryDownload = true;
			}

			if ("com.jalvaro.laguthevirgin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// If this is the primary download, process the cache update
					if (primaryDownload || cacheMap.hasItem(url)) {
						String path = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.TO_PATH");
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);

						// Adding the URL here makes a later download() call for it return early,
						// even when this instance did not queue it.
						addPendingDownload(url);

						Intent downloading = new Intent();
						downloading.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.jalvaro.laguthevirgin.extra.FROM_URI", url);
						downloading.putExtra("com.jalvaro.laguthevirgin.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(downloading);
					}
				}
			}

			if ("com.jalvaro.laguthevirgin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// If this is the primary download, process the cache update
					if (primaryDownload || cacheMap.hasItem(url)) {
						String path = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.TO_PATH");

						cacheMap.setDownloaded(url, true);
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY", false) == true) {
							PendingIntent autoplay = intent.getParcelableExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY_INTENT");

							if (autoplay != null)
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
						}

						// Pending state must be read before the URL is removed below; otherwise a
						// queued non-primary download would never count down.
						boolean isPending = primaryDownload || isPending(url);

						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty() == true) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(url, path);

						if (isPending) {
							--activeDownloads;

							// Clamped because results can arrive for downloads this instance never
							// counted: with the count at 0, a primary DOWNLOADED gives -1, which
							// is reset to 0 and still triggers the save and stopForeground.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If this is not the primary download, update the cache of the original download
					if (primaryDownload == false) {
						String path = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.TO_PATH");

						if (f != null && f.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
							// The updater intent copies all of the downloader's extras, including
							// any autoplay flag and intent, and adds the target file name, key and
							// path; its result comes back to AudioCacheUpdaterReceiver.
							Intent updater = new Intent("com.jalvaro.laguthevirgin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								updater.putExtras(intent.getExtras());
							}

							updater.putExtra("com.jalvaro.laguthevirgin.extra.AUDIO_CACHE_FILENAME", f);
							updater.putExtra("com.jalvaro.laguthevirgin.extra.KEY", url);
							updater.putExtra("com.jalvaro.laguthevirgin.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			} else if ("com.jalvaro.laguthevirgin.FileDownloader.broadcast.PROGRESS".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (primaryDownload || cacheMap.hasItem(url)) {
						// Progress arrives as byte counts and is cast to int for setProgress; the
						// text shows only the last path segment, so a TO_PATH of
						// "/files/audio/a1.mp3" gives "a1.mp3", and a backslash is tried only when
						// no forward slash exists.
						long progress = intent.getLongExtra("com.jalvaro.laguthevirgin.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.jalvaro.laguthevirgin.extra.TOTAL_BYTES", 0);
						String file = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.TO_PATH");

						if (file == null) {
							file = "";
						} else {
							int lastSlash = file.lastIndexOf('/');
							if (lastSlash < 0) {
								lastSlash = file.lastIndexOf('\\');
							}
							if (lastSlash >= 0) {
								file = file.substring(lastSlash + 1);
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(file)
								.setProgress((int) max, (int) progress, false)
								.build();

						// Uses the same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.jalvaro.laguthevirgin.FileDownloader.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					// If this is the primary download, process the cache update
					if (primaryDownload || cacheMap.hasItem(url)) {
						// The item is always marked CANCELLED, but the pending set and the count
						// change only for primary or pending downloads.
						cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);

						if (primaryDownload || isPending(url)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty() == true) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.jalvaro.laguthevirgin.FileDownloader.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// If this is the primary download, process the cache update
					if (primaryDownload || cacheMap.hasItem(url)) {
						cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);

						// A non-empty downloader message is relayed with the item key; otherwise a
						// generic error with an empty FILE extra is sent.
						String error = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.ERROR_MESSAGE");

						if (error != null && error.length() > 0) {
							Intent err = new Intent();
							err.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.ERROR");
							err.addCategory(Intent.CATEGORY_DEFAULT);
							err.putExtra("com.jalvaro.laguthevirgin.extra.ERROR_MESSAGE", error);
							err.putExtra("com.jalvaro.laguthevirgin.extra.FILE", url);

							localBroadcastManager.sendBroadcast(err);
						} else {
							broadcastEmptyError();
						}

						if (primaryDownload || isPending(url)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(url);
								if (pendingDownloads.isEmpty() == true) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results. MERGE_AND_DELETE loads fold another file's map into the active cache
	 * and retire that file. Normal loads are accepted only for currentFileName, and cancel,
	 * not-found and error results are relayed only for loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String f;
			
			if ("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				if (f != null && f.length() > 0) {
					if (intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.MERGE_AND_DELETE", false)) {
						// Merge a loaded cache that isn't the current one into the current cache
						if (f != null && f.length() > 0 && f.equals(currentFileName) == false) {
							// The loaded map takes over the listeners, absorbs the current
							// in-memory map and is registered under currentFileName, so the merged
							// data is saved under the active name.
							AudioCacheMap newCache = AudioCacheService.getCache(f);

							if (newCache != null) {
								newCache.mapListener = cacheMapListener;
								newCache.statusListener = statusListener;

								if (newCache != cacheMap && cacheMap != null) {
									newCache.merge(cacheMap);
								}

								cacheMap = newCache;
								// Register the merged cache under the current file name
								putCache(currentFileName, cacheMap);

								// Delete the merged cache file if it exists
								File outputFile = getFileStreamPath(f);
								// getFileStreamPath resolves f inside the app's private files
								// directory; the result of the background delete is ignored.
								String fullpath = outputFile.getAbsolutePath();

								if (outputFile.exists()) {
									FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleteFinished(boolean result) {
										}
									});

									deleter.execute(fullpath);
								}

								// Mark the file as not found
								markNotFound(AudioCacheService.this, f);

								if (f != null && f.length() > 0 && caches != null) {
									caches.remove(f);
								}

								// Marking a change makes the next saveIfChanged write the merged
								// map under the current name, then LOADED is broadcast with the
								// merged file's name.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(f);
							}
						}
					} else if (f.equals(currentFileName)) {
						// Running setCurrentFile again picks up whatever map is now registered
						// under f and merges the in-memory map into it when the two differ, so
						// status changes made during the load are kept.
						setCurrentFile(f, true);

						if (f.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(f);

						loadingFileName = "";
					}
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				if (f != null && f.equals(loadingFileName)) {
					broadcastCancelled(f);
					loadingFileName = "";
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				// For merge loads a missing file is only flagged as not found, and no error is
				// broadcast.
				if (intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.MERGE_AND_DELETE", false)) {
					// Mark the file as not found
					markNotFound(AudioCacheService.this, f);
				} else if (f != null && f.equals(loadingFileName)) {
					broadcastEmptyError();
					loadingFileName = "";
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");
				if (intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.MERGE_AND_DELETE", false)) {
					// Nothing is reported for merge loads
				} else if (f != null && f.equals(loadingFileName)) {
					broadcastEmptyError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Starts the loader for f unless that same file is already loading; its result arrives at
	 * AudioCacheLoaderReceiver. The loader is started with startService, whereas the saver is
	 * started as a foreground service.
	 */
	final void loadCache(String f)
    {
		if (f != null && f.length() > 0 && !f.equals(loadingFileName))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);
			loadingFileName = f;
            
            startService(loader);
			
            if (f.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }
	
	final void broadcastLoaded(String f)
	{
		Intent loaded = new Intent();
		loaded.setAction("com.jalvaro.laguthevirgin.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.jalvaro.laguthevirgin.extra.FILENAME", f);

		localBroadcastManager.sendBroadcast(loaded);
	}

	/**
	 * Handles AudioCacheUpdater results. A URL still pending here is removed and counted down.
	 * That happens only when FileDownloaderReceiver skipped it because the active map did not hold
	 * the URL; otherwise the count was already decremented there and is not touched again.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String url;

			if ("com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.KEY");
				if (url != null && url.length() > 0) {
					String path = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.PATH");

					// The autoplay flag and PendingIntent come from the downloader extras copied
					// into the updater intent; a cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY_INTENT");

						if (autoplay != null)
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
					}

					boolean wasPending = isPending(url);

					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty() == true) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(url, path);

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, path);
					}
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.KEY");

				if (url != null && url.length() > 0) {
					boolean wasPending = isPending(url);

					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty() == true) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.KEY");

				if (url != null && url.length() > 0)
				{
					boolean wasPending = isPending(url);

					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty() == true) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

    /**
     * Clients bind to get this instance through LocalBinder and call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }
	
    @Override
	public void onCreate()
    {
    	super.onCreate();

        // Both managers are obtained first, because the status listener, the broadcasts and the
        // notifications all use them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this low-importance channel hides the
		// notification on the lock screen and turns off the badge, lights and vibration.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already creates a map, so this only replaces a null or the shared
		// EMPTY map; statusListener is attached here because the initializer could not see it yet.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheMapListener);
		}
		
        cacheMap.statusListener = statusListener;

		// Each receiver is registered once; the filters include CATEGORY_DEFAULT so broadcasts
		// carrying that category still match, and the saver and loader name fields start empty.
		if (downloaderReceiver == null)
		{
			IntentFilter d = new IntentFilter("com.jalvaro.laguthevirgin.FileDownloader.broadcast.DOWNLOADED");
			d.addAction("com.jalvaro.laguthevirgin.FileDownloader.broadcast.DOWNLOADING");
			d.addAction("com.jalvaro.laguthevirgin.FileDownloader.broadcast.PROGRESS");
			d.addAction("com.jalvaro.laguthevirgin.FileDownloader.broadcast.CANCELLED");
			d.addAction("com.jalvaro.laguthevirgin.FileDownloader.broadcast.ERROR");
			d.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, d);
		}

		if (saverReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				localBroadcastManager.registerReceiver(saverReceiver, f);
			savingFileName = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				localBroadcastManager.registerReceiver(loaderReceiver, f);
			
			loadingFileName = "";
        }

		if (updaterReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.jalvaro.laguthevirgin.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    @Override
    public void onDestroy() {
		// Receivers are unregistered first, so no later result reaches the map after it is
		// released.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before cacheMap is cleared because the save needs both the map and currentFileName;
		// the listeners are then detached because the map can stay reachable through the static
		// registry.
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}

		cacheMap = null;

		super.onDestroy();
    }

	@Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAction() is called on every start intent, so each sender must set an action; SET_ITEM
        // and unrecognized actions do nothing.
        String action = intent.getAction();
        
        if (action.equals("com.jalvaro.laguthevirgin.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.jalvaro.laguthevirgin.AudioCache.action.SAVE_CACHE")) {
			String f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");

			// A missing or empty FILENAME falls back to the active cache name; with
			// ONLY_IF_CHANGED set, the save runs only when isDirty reports unsaved changes.
			if (f == null || f.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					f = currentFileName;
				}
			}

			if (!intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.ONLY_IF_CHANGED", false) || isDirty()) {
				saveCache(f);
			}
		}
        else if (action.equals("com.jalvaro.laguthevirgin.AudioCache.action.LOAD_CACHE"))
        {
			String f = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FILENAME");

			if (f == null || f.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					f = currentFileName;
				}
			}

            loadCache(f);
        }
        else if (!action.equals("com.jalvaro.laguthevirgin.AudioCache.action.SET_ITEM"))
        {

            if (action.equals("com.jalvaro.laguthevirgin.AudioCache.action.DOWNLOAD")) {
				String url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvaro.laguthevirgin.extra.AUTOPLAY_INTENT");

				download(url, overwrite, autoplay, autoplayIntent);
			} else if (action.equals("com.jalvaro.laguthevirgin.AudioCache.action.DELETE")) {
				String url = intent.getStringExtra("com.jalvaro.laguthevirgin.extra.FROM_URI");

				deleteItem(url);
			}
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
    	super.onTaskRemoved(rootIntent);
    }
}
