package com.ixlerel.dev6308.app609973;

import android.content.Context;

/**
 * Podcast playback preferences; the app offers only streaming.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        // Returns STREAM on every call, whatever the context.
        return PlayerType.STREAM;
    }
}
