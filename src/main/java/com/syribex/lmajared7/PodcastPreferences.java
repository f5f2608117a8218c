/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * PLAYER_TYPE was never stored.
 */
package com.syribex.lmajared7;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
