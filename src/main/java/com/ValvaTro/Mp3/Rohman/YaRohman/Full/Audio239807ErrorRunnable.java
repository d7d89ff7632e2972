/*
 * Closes the DIALOG_GET_TRACK_INFO dialog on the activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio239807ErrorRunnable implements Runnable {
	final Audio239807 outer;
	
	Audio239807ErrorRunnable(Audio239807 outer_) {
		outer = outer_;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio239807.DIALOG_GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
