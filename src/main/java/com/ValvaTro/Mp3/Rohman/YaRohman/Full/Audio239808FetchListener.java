package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239808FetchListener implements FetchSource.FetchListener {

    final Audio239808 audio;

    final AudioItem item;

    Audio239808FetchListener(Audio239808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadedResult htmlResult) {
        audio.showTrackInfo(item, htmlResult);
    }

    @Override
    public final void onError(String html, final int httpStatus) {
        // Only codes -1 and -3 keep the failed HTML; any other error code is ignored.
        switch (httpStatus) {
            case -1:
            case -3:
                // Stored on the activity so the failed page can be read after this callback
                // returns.
                audio.lastBadHtml = html;
                break;
        }
    }

}
