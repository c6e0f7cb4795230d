package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant exactly, case included.
        return (name == null) ? PlayerType.STREAM : PlayerType.valueOf(name);
    }
}
