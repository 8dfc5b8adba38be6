/*
 * Reads the player type setting from the app's default shared preferences.
 */
package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default preferences.
 */
public class PodcastPreferences {
    /**
     * @return the preferred way of playing, by its name under "PLAYER_TYPE"; STREAM when none is set
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
