/*
 * Runs soundboard playback on top of AudioService. Intents with soundboard action strings are
 * mapped to the inherited play, pause, skip, stop, rewind and URL commands. When MediaPlayer
 * reports that it is prepared, the service switches to the Playing state and shows a notification.
 * A play request while a sound is already playing restarts that sound from zero. Audio focus is
 * requested until one request is granted.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
  @Override final void play(Intent intent) {
    // Restart from the beginning when play is requested while already playing.
    if (state == PlaybackState.Playing && player != null && player.supports(Player.Feature.SEEK_TO)) {
      player.seekTo(0);
    }
    super.play(intent);
  }

  @Override protected final void prepare(String url, long startFrom) { }
  @Override protected final void onTrackError() { }
  @Override protected final void onTrackEnded() { }
  @Override protected final void onTrackStarted() { }
  @Override protected final void onPlaybackFinished() { }
  @Override final int getBufferMode() { return 2; }
  @Override final int getPlayerType() { return 1; }
  @Override protected final void setSource(String path) { }
  /**
   * Each action getter returns the exact string that onStartCommand compares against, so an intent
   * built from a getter reaches the matching branch.
   */
  @Override public final String getRewindAction() { return "com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.REWIND"; }
  @Override public final String getSkipAction() { return "com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.SKIP"; }
  @Override public final String getStopAction() { return "com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.STOP"; }
  @Override public final String getPauseAction() { return "com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.PAUSE"; }
  @Override public final String getPlayAction() { return "com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.PLAY"; }

  @Override public IBinder onBind(Intent intent) {
    return new ServiceBinder<SoundboardService>(this);
  }

  /**
   * Marks the service as Playing, then shows a notification made of the now-playing text plus the
   * localized playing label, and refreshes it.
   */
  @Override public void onPrepared(MediaPlayer mp) {
    setState(PlaybackState.Playing);
    showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    this.refreshNotification();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent does nothing. START_NOT_STICKY tells the system not to recreate the service
    // after killing it.
    if (intent == null) return START_NOT_STICKY;
    String action = intent.getAction();

    // Actions that match no branch, including a null action, fall through and are ignored. URL,
    // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no matching getter.
    if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.PLAY".equals(action)) {
      play(intent);
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.PAUSE".equals(action)) {
      pause(true);
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.SKIP".equals(action)) {
      skip();
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.STOP".equals(action)) {
      stop();
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.REWIND".equals(action)) {
      rewind();
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.URL".equals(action)) {
      playUrl(intent);
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
      pauseIfPlaying();
    } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
      playIfPaused(intent);
    }

    return START_NOT_STICKY;
  }

  @Override final void requestFocus() {
    // Skips the request when focus is already held or no focus helper exists. focusState changes
    // only when the request is granted, so a denied request is tried again on the next call.
    if (focusState != FocusState.FOCUSED && audioFocus != null) {
      // Request focus for the music stream.
      if (audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
        focusState = FocusState.FOCUSED;
      }
    }
  }
}
