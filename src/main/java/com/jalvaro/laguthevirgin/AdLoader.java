/*
 * Static ad hooks that screens can call freely: load empties the given layout and ignores a null
 * one, and reset does nothing, so no ad view is ever shown.
 */
package com.jalvaro.laguthevirgin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: there is none here, so the ad layout is left empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void reset() {
    }
}
