package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;

/**
 * Playback settings of the player screens. The app has one player type, so there is no choice to
 * store.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM; the context is accepted but never read.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
