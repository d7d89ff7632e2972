/*
 * Runnable that closes the owning activity's metadata progress dialog and shows a long toast
 * saying track info could not be fetched.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.widget.Toast;

final class Audio242046ErrorRunnable implements Runnable {

    final Audio242046 activity;

    Audio242046ErrorRunnable(Audio242046 owner) { activity = owner; }

	@Override
	public final void run() {
		activity.removeDialog(Audio242046.IDD_METADATA);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
