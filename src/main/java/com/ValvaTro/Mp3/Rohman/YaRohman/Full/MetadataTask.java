/*
 * Reads tag metadata from an asset file descriptor on a background thread and passes a TrackInfo
 * to a callback. extractMetadata gives MediaMetadataRetriever the descriptor's offset and length,
 * so only that slice of a packed asset is read. It returns an empty TrackInfo when the descriptor
 * is null or extraction throws. Cancelling clears the callback so no result reaches it.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements TrackInfoTask {
    private MetadataCallback callback;

    public MetadataTask(MetadataCallback callback) {
        super();
        this.callback = callback;
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; any further ones are ignored.
        if (afds[0] != null) {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());

                // Artist falls back to the album-artist tag when the artist tag is absent; other
                // fields may stay null.
                return new TrackInfo.Builder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The finally block releases the retriever on every path, including after a
                // successful return.
                try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        //no local metadata available
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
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

        // Clearing the callback keeps a cancelled task from calling back.
        callback = null;
    }
}
