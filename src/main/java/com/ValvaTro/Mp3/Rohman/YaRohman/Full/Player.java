package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the current track, and what it can do: it knows when it is prepared, and
 * seeks only a track of known length (a live stream has none).
 */
final class Player implements MediaPlayer.OnPreparedListener {

    enum Feature { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final MediaPlayer.OnPreparedListener listener;
    boolean prepared;

    Player(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.listener = listener;
        // Player registers itself so that prepared is set before the given listener runs.
        mediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        listener.onPrepared(mp);
    }

    boolean supports(Feature feature) {
        // The feature is not looked at: any feature needs a prepared player with a positive
        // duration, and the duration is asked only once prepared.
        return prepared && mediaPlayer.getDuration() > 0;
    }

    void seekTo(int position) {
        // Does not check supports(SEEK_TO) itself.
        mediaPlayer.seekTo(position);
    }
}
