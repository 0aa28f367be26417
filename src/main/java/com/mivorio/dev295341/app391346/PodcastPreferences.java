package com.mivorio.dev295341.app391346;

import android.content.Context;

/** The user's playback settings. */
public class PodcastPreferences {
    /** The player type; the app offers no other than streaming. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
