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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
