/*
 * Reads the tags of the track at params[0] on a background thread with a MediaMetadataRetriever,
 * and hands the resulting TrackInfo to the callback on the main thread. doInBackground returns the
 * built TrackInfo, or the shared empty one when the retriever throws. onPostExecute passes the
 * result on unless the task was cancelled. onCancelled clears the callback, so a cancelled task
 * reports nothing.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or remote-file track (a path or an http(s) address), as MetadataTask does
 * for an asset; unreadable input gives TrackInfo.empty().
 */
public final class FileTrackInfoTask extends AsyncTask<String, Integer, TrackInfo> implements TrackInfoTask {
    /**
     * Not final, because onCancelled clears it.
     */
    private MetadataCallback callback;

    public FileTrackInfoTask(MetadataCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected final TrackInfo doInBackground(String... params) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            // The header map is empty, so no extra request headers go with a remote address.
            mmr.setDataSource(params[0], new HashMap<String, String>());

            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder()
                    .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs whether reading succeeded or threw, so the retriever is released on both
                // paths.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a RuntimeException, because the successful path returns from inside
        // the try.
        return TrackInfo.empty();
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled()) {
            if (callback != null) {
                callback.onTrackInfo(trackInfo);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        callback = null;
    }
}
