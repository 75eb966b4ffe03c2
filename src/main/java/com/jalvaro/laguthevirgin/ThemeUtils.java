/*
 * Reads theme attributes from a Context. The colour reads fetch one attribute through a TypedArray
 * and recycle it in a finally block, and the id lookup resolves references to a resource id.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource. resolveAttribute
        // returns false when the theme leaves the attribute unset.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // When the attribute is missing, the result is 0, which is fully transparent black.
            return a.getColor(0, 0);
        }
        finally {
            // Recycled even when getColor throws, and the array must not be used after this.
            a.recycle();
        }
    }

    public static Context themedContext(final Context context, final int themeId) {
        // Layers the given style over the context's own theme.
        return new ContextThemeWrapper(context, themeId);
    }

    public static int primaryTextColor(final Context context) {
        // Shares the secondary-colour helper with a different attribute, and falls back to opaque
        // black.
        return secondaryTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The theme's secondary text colour, or the fallback when it has none.
     */
    public static int secondaryTextColor(final Context context, final int fallback) {
        return secondaryTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Serves both public colour readers. It differs from resolveColor only in taking a
     * caller-chosen fallback.
     */
    private static int secondaryTextColor(final Context context, final int attr, final int fallback) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        }
        finally {
            a.recycle();
        }
    }
}
