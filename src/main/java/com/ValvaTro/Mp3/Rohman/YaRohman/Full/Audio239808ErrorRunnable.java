/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio239808ErrorRunnable implements Runnable {

    final Audio239808 audio;

    Audio239808ErrorRunnable(Audio239808 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
