package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * When an interstitial's pending action runs, relative to the ad being shown.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int AFTER_CLOSE = 2;
    static final int AFTER_CLOSE_OR_FAIL = 3;

    /**
     * Private constructor: a holder for int constants, never instantiated.
     */
    private ActionTiming() {
    }
}
