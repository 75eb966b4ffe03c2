/*
 * Lists the phases and outcomes of loading, expanding and saving a playlist, plus UNKNOWN.
 */
package com.jalvaro.laguthevirgin;

/**
 * What the playlist manager did last, kept in its preferences so that screens can read it.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
