package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Receives the result of the status-page fetch for one item; a loaded result goes on to the
 * activity's track-info display.
 */
final class Audio239808FetchListener implements FetchSource.FetchListener {

    final Audio239808 audio;

    final AudioItem item;

    Audio239808FetchListener(Audio239808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadedResult result) {
        // Uses the item captured at construction, not whatever the activity holds as pending now.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, final int errorCode) {
        // Only codes ERROR_NO_STATUS_PAGE and -3 keep the stream URI; any other error code is
        // ignored.
        switch (errorCode) {
            case FetchSource.ERROR_NO_STATUS_PAGE:
            case -3:
                // Stored on the activity so that isNotLastBadStream skips fetching this URI again.
                audio.lastBadStreamUri = uri;
                break;
        }
    }

}
