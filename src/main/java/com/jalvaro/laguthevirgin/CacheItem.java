/*
 * Records one track's cache state: its download status, progress, file name, completeness and
 * saved play position. A single shared empty instance stands in for keys a map lacks.
 */
package com.jalvaro.laguthevirgin;

/**
 * One entry of an AudioCacheMap: the state of a track's download and its saved play position.
 */
public class CacheItem {
	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/** Returned for keys a map lacks; never stored in a map, so it stays unchanged. */
	private static final CacheItem EMPTY = new CacheItem();

	/** True once the file at the map's path for this entry holds the whole download. */
	public boolean complete;
	/**
	 * A new entry starts at NONE until a status is reported for it.
	 */
	public CacheStatus status = CacheStatus.NONE;
	/** The file's name inside AudioCacheMap.getDirectory(). */
	public String fileName = "";
	public int progress;
	/** The saved play position in milliseconds. */
	public int position;

	/**
	 * Returns the same instance on every call, so a change made through one lookup of a missing
	 * key would show in all the others.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
