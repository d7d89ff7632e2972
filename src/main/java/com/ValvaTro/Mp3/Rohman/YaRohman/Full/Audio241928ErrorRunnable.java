/*
 * Closes dialog 3 on the held activity, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio241928ErrorRunnable implements Runnable {
  final Audio241928 audio;

  Audio241928ErrorRunnable(Audio241928 pActivity) {
    audio = pActivity;
  }
  
  @Override
  final public void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
