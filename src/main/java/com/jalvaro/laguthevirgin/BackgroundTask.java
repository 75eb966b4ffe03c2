/*
 * Declares the callback through which a background service reports a track's new cache status,
 * identified by key.
 */
package com.jalvaro.laguthevirgin;

/**
 * A service that keeps per-track state in the background (AudioCacheService) and reports its
 * changes.
 */
public interface BackgroundTask {
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
