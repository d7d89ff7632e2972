/*
 * When run, removes dialog 3 from its owner and shows a long toast with the
 * unable-to-get-track-info message, using the owner as the context.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio239809ErrorRunnable implements Runnable {
    final Audio239809 owner;

    Audio239809ErrorRunnable(Audio239809 owner) {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);

        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
