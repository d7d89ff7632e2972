package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * The status of a live stream's server, as its /7.html page gives it. empty() is the one shared
 * "no status" value: the screens compare it by identity.
 */
final class LoadedResult {
    /**
     * All zeros and an empty title; status 0 reads as off the air. Callers compare with == because
     * a real page can carry the same values.
     */
    private static final LoadedResult EMPTY = new LoadedResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * As FetchSource builds it, this is the seventh field untrimmed and may hold commas.
     */
    private final String songTitle;

    LoadedResult(int currentListeners, int status, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance.
     */
    static LoadedResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
