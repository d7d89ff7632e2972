package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * A running track-info task (MetadataTask, FileTrackInfoTask, FetchSource), held by a player screen so
 * that it can cancel it; AsyncTask's own cancel(boolean) implements it.
 */
interface TrackInfoTask {
    /**
     * The signature matches AsyncTask.cancel, so a task subclass implements this without extra
     * code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
