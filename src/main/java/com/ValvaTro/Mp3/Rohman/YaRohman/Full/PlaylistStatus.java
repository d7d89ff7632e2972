package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one loses the value already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
