/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio239762ErrorRunnable implements Runnable {
	final Audio239762 outer;
	
	Audio239762ErrorRunnable(Audio239762 outer_) {
		outer = outer_;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
