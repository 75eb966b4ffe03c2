package com.jalvaro.laguthevirgin;

/** SKELETON (issue 7). */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	CacheMapListener mapListener;
	BackgroundTask.CacheStatusListener statusListener;

	public AudioCacheMap(CacheMapListener listener) {
		mapListener = listener;
	}

	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public boolean hasItem(String key) { return false; }
	public CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
	public void setStatus(String key, CacheItem.CacheStatus status) { }
	public boolean isDownloaded(String key) { return false; }
	public void setDownloaded(String key, boolean downloaded) { }
	public void setProgress(String key, int progress) { }
	public void setPosition(String key, int position) { }
	public void setFileName(String key, String fileName) { }
	public String createFileName(String url) { return ""; }
	public String getPath(String key) { return ""; }
	public String getDirectory() { return ""; }
	public void merge(AudioCacheMap other) { }
}
