/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio243109ErrorRunnable
  implements Runnable
{

    final Audio243109 owner;

    Audio243109ErrorRunnable(Audio243109 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
