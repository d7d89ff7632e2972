package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * The largest bitmap size the device's canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
final class TextureLimits {
    /**
     * Both stay 0 until MaxTextureSizeLinearLayout records a value.
     */
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
