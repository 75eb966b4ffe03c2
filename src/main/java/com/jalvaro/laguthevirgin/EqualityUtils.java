/*
 * Null-safe equality helper, used by Playlist to compare ids and keys.
 */
package com.jalvaro.laguthevirgin;

public final class EqualityUtils {
    private EqualityUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean areEqual(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
