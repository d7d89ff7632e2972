/*
 * Stand-in for the ad service's settings: the one placement that the screens name.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

public final class AdSettings {

    private AdSettings() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
