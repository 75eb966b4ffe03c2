package com.jalvaro.laguthevirgin;

/** SKELETON (issue 7). */
public interface BackgroundTask {
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
