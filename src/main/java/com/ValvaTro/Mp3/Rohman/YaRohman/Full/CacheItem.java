package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * One entry of the track cache, keyed by the track's URI.
 */
public class CacheItem {
    /**
     * The names go out in STATUS_CHANGE broadcasts and into saved cache files.
     */
    public enum CacheItemState {
        /**
         * The names are what is written, so a renamed constant no longer matches names already
         * sent or saved.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemState state = CacheItemState.NONE;
    /** True while the local file holds the downloaded track. */
    public boolean downloaded;
    /** Saved playback position. */
    public int position;
    /** Local file path, "" when there is none. */
    public String path = "";

    /**
     * A new item on every call: state NONE, not downloaded, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
