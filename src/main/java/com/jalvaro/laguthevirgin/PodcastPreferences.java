/*
 * Reads the chosen player type from the shared preferences file the audio screen uses, defaulting
 * to STREAM.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;

/**
 * The user's player settings, stored in the app's audio preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        final String name = context.getSharedPreferences("com.jalvaro.laguthevirgin.AudioActivity", 0)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
