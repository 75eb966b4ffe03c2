/*
 * Per-track download state for the audio cache, keyed by track URL, with a binary file format for
 * saving and loading. The setters create entries on demand and notify statusListener only when a
 * status really changes. createFileName and getPath decide where a download lives in the shared
 * Music folder. merge combines a freshly loaded map with the live one, and save and load are
 * called from the cache services' worker threads.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per track, keyed by the track's URL. It is changed on the main
 * thread and read by background work (the saver, the screen's sync task), hence the concurrent map.
 */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	/** The first int of a cache file. */
	private static final int VERSION = 1;

	/** Shared and always empty: setters leave it unchanged. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Package-visible; set by code outside this class. load always leaves both listeners null.
	 */
	CacheMapListener mapListener;
	BackgroundTask.CacheStatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(final CacheMapListener listener) {
		this.mapListener = listener;
	}

	/** The entry for the key, or CacheItem.empty() when there is none. */
	public CacheItem getItem(final String key) {
		// ConcurrentHashMap throws on a null key, so null is checked before the lookup.
		CacheItem item = key != null ? this.items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasItem(final String key) {
		return key != null && this.items.containsKey(key);
	}

	public CacheItem.CacheStatus getStatus(final String key) {
		return this.getItem(key).status;
	}

	/** The setters create the key's entry when it is missing. Only a status change is reported. */
	public void setStatus(final String key, final CacheItem.CacheStatus status) {
		CacheItem item = this.obtain(key);
		// item is null for EMPTY or an empty key. Setting the same status again sends no callback.
		if (item != null && item.status != status) {
			item.status = status;
			if (this.statusListener != null) {
				this.statusListener.onStatusChanged(key, status);
			}
		}
	}

	public boolean isDownloaded(final String key) {
		return this.getItem(key).complete;
	}

	public void setDownloaded(final String key, final boolean downloaded) {
		CacheItem item = this.obtain(key);
		if (item != null) {
			item.complete = downloaded;
		}
	}

	public void setProgress(final String key, final int progress) {
		CacheItem item = this.obtain(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/** The track's saved play position in milliseconds. */
	public void setPosition(final String key, final int position) {
		CacheItem item = this.obtain(key);
		if (item != null) {
			item.position = position;
		}
	}

	public void setFileName(final String key, final String fileName) {
		CacheItem item = this.obtain(key);
		if (item != null) {
			item.fileName = fileName;
		}
	}

	/**
	 * The name the URL's entry already has, else the URL's last path segment with every character
	 * but letters, digits, '.', '_' and '-' replaced by '_', numbered ("tone-2.wav") when another
	 * entry uses that name (compared ignoring case, as shared storage may be FAT).
	 */
	public String createFileName(final String url) {
		CacheItem own = this.items.get(url);
		if (own != null && own.fileName.length() > 0) {
			return own.fileName;
		}
		String segment = Uri.parse(url).getLastPathSegment();
		String base = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
		// Also keeps ".." and hidden names out
		if (base.length() == 0 || base.startsWith(".")) {
			// An empty name becomes "audio", and ".." becomes "audio..".
			base = "audio" + base;
		}
		int dot = base.lastIndexOf('.');
		String stem = dot > 0 ? base.substring(0, dot) : base;
		String extension = dot > 0 ? base.substring(dot) : "";
		String name = base;
		// Example: if "tone.wav" and "tone-2.wav" are taken, the loop stops at "tone-3.wav". It
		// always ends, since there are finitely many entries.
		for (int n = 2; this.isFileNameUsed(name); n++) {
			name = stem + "-" + n + extension;
		}
		return name;
	}

	private boolean isFileNameUsed(final String name) {
		// Scans every entry, so it costs linear time per candidate name; this URL's own entry has
		// no name yet and never matches.
		for (CacheItem item : this.items.values()) {
			if (name.equalsIgnoreCase(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The entry's file in getDirectory(). A key with no entry (or no file name yet) is taken as a
	 * file name itself, since the screen also asks for the path of an entry's fileName.
	 */
	public String getPath(final String key) {
		CacheItem item = key != null ? this.items.get(key) : null;
		// Nothing checks that the file exists; callers such as AudioService.getCachedPath do that.
		return this.getDirectory() + "/" + (item != null && item.fileName.length() > 0 ? item.fileName : key);
	}

	/** The download folder, an app folder in the shared Music folder. */
	public String getDirectory() {
		// Only builds the path: the folder is not created here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "laguthevirgin").getAbsolutePath();
	}

	/**
	 * Folds the other map's entries into this one. For a key both hold, the other's entry wins, as
	 * callers pass the map that was live until now, except that a complete entry here is not
	 * replaced by an incomplete one: a finished download is not forgotten (the screen's sync task
	 * clears the flag if the file is gone). Entries are shared, not copied.
	 */
	public void merge(final AudioCacheMap other) {
		// EMPTY is never filled, and merging a map into itself would change nothing.
		if (other == null || other == this || this == AudioCacheMap.EMPTY) {
			return;
		}
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = this.items.get(entry.getKey());
			// Example: if this map holds a complete entry and the other map an incomplete one,
			// this map's entry stays; in every other case the other map's entry replaces it.
			if (mine == null || !mine.complete || entry.getValue().complete) {
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the entries to the app's private file: VERSION, the count, then per entry the key,
	 * complete, status name, fileName, progress and position (DataOutputStream).
	 */
	void save(final Context context, final String fileName) throws IOException {
		// A copy, so the count written matches the entries even if one is added meanwhile
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(this.items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			out.writeInt(VERSION);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.complete);
				out.writeUTF(item.status.name());
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
				out.writeInt(item.position);
			}
		} finally {
			// Closing flushes the buffer, so a write error can surface here and reach the caller
			// as IOException.
			out.close();
		}
	}

	/**
	 * Reads a file written by save into a new map without listeners. Throws FileNotFoundException
	 * when there is no such file, IllegalArgumentException for an unknown status name.
	 */
	static AudioCacheMap load(final Context context, final String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// A file with any other first int is rejected whole rather than read with the wrong
			// layout.
			if (in.readInt() != VERSION) {
				throw new IOException("Unknown cache file version");
			}
			AudioCacheMap map = new AudioCacheMap(null);
			// A count of zero or less yields an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.complete = in.readBoolean();
				// An unknown name throws IllegalArgumentException, which AudioCacheLoader reports
				// as ERROR.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				item.position = in.readInt();
				map.items.put(key, item);
			}
			return map;
		} finally {
			in.close();
		}
	}

	/** The key's entry, created when missing; null for an empty key or the EMPTY map. */
	private CacheItem obtain(final String key) {
		if (key == null || key.length() == 0 || this == AudioCacheMap.EMPTY) {
			return null;
		}
		CacheItem item = this.items.get(key);
		if (item == null) {
			// A new entry has CacheItem's defaults until the caller's setter fills the one field
			// it sets.
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}
}
