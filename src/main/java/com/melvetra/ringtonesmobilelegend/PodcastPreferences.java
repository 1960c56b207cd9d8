package com.melvetra.ringtonesmobilelegend;

import android.content.Context;

/**
 * Player preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the player type to use: always the stream player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
