/*
 * Looks up a screen's title by its index in the titles string array. An index outside the array,
 * such as 3 for a two-title array, gives the app's name instead.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;

/**
 * The titles of the app's screens, in the order of R.array.activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title at that index, or the app's name for an index that is not listed.
     */
    public static String getTitle(final Context context, final int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
