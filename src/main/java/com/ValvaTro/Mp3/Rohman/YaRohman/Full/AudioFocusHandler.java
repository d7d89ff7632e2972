/*
 * Turns Android audio-focus callbacks for the music stream into calls on an AudioFocusListener.
 * requestFocus registers this object with the AudioManager, which then reports later changes
 * through onAudioFocusChange.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    AudioFocusListener listener;
    AudioManager audioManager;

    public AudioFocusHandler(final Context context, final AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public final boolean requestFocus(final int flags) {
        final int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, flags);
        // Only an immediate grant returns true; any other result counts as not granted.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public final void onAudioFocusChange(final int focusChange) {
        // With a null listener every change is ignored, and change codes not listed below fall
        // through the switch.
        if (this.listener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    this.listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    this.listener.onFocusLost(false);
                    break;
                // Only the duck case passes true, so the listener may lower the volume instead of
                // pausing; full and transient loss both pass false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    this.listener.onFocusLost(true);
                    break;
            }
        }
    }
}
