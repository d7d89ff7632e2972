package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Receives the tags that MetadataTask or FileTrackInfoTask read, on the main thread.
 */
interface MetadataCallback {
    /**
     * Not called for a cancelled task; gets TrackInfo.empty() when the tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
