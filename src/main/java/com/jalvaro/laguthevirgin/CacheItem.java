package com.jalvaro.laguthevirgin;

/** SKELETON (issue 7). */
public class CacheItem {
	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();
	public boolean complete;
	public CacheStatus status = CacheStatus.NONE;
	public String fileName = "";

	public static CacheItem empty() {
		return EMPTY;
	}
}
