/*
 * Base for interstitial ad helpers: subclasses load and show the ad, and show() runs a caller's
 * action before the ad, once it appears, after it closes, or after it closes or fails, depending
 * on getState(). onFinished and onFailed, which subclasses call when the ad ends, run the action
 * only for their matching timings and always notify AdManager. The action runs at most once
 * because runPendingAction clears it. The class also keeps static audio playback state, fed by a
 * broadcast receiver that is registered at most once.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;
	private Runnable pendingAction;

	// AudioService state
	static AudioItem currentItem;
	static boolean pendingItemUpdate = false;
	static boolean started = false;

	static Context appContext;

	private static AudioServiceReceiver stateReceiver;

	/**
	 * Registers a single shared receiver for the state-change broadcast; later calls do nothing
	 * until unregisterStateReceiver clears it.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();

			context.registerReceiver(stateReceiver, stateFilter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException iae) {
				// Get a stack trace of this exception
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
				iae.printStackTrace();
			}

			// Cleared even when unregistering threw, so the next register call creates and
			// registers a new receiver.
			stateReceiver = null;
		}
	}

	/**
	 * Clearing the action after it runs stops it from running twice when show and a later
	 * onFinished or onFailed both reach it.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean isReady(Activity activity);

	protected abstract boolean isLoaded();

	protected abstract void load();

	protected abstract int getState();

	protected abstract boolean tryShow(Activity activity);

	protected void onDismissed() {

	}

	protected final void onFinished() {
		if ((getState() == ActionTiming.AFTER_CLOSE) || (getState() == ActionTiming.AFTER_CLOSE_OR_FAIL)) {
			runPendingAction();
		}

		AdManager.onInterstitialDone();
	}

	protected final void onFailed() {
		if (getState() == ActionTiming.AFTER_CLOSE_OR_FAIL) {
			runPendingAction();
		}

		AdManager.onInterstitialDone();
	}

	/**
	 * The action is stored first so that a later onFinished or onFailed can run it. Example: with
	 * AFTER_CLOSE and an ad that shows, nothing runs here and the action waits for onFinished; if
	 * tryShow fails, the action runs at once.
	 */
	public final boolean show(Activity activity, Runnable action) {
		boolean shown = false;

		this.pendingAction = action;

		// Run the pending action right away when it is meant to run before the ad
		if (getState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			
			AdManager.onInterstitialDone();
		}

		// Try to show
		shown = tryShow(activity);

		// If nothing was shown, or the action follows the showing, run pending action immediately
		if (!shown || (getState() == ActionTiming.AFTER_SHOW)) {
			runPendingAction();
			
			AdManager.onInterstitialDone();
		}

		return shown;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					String stateName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATE");

					final AudioService.PlaybackState state;

					// A broadcast with no state extra, or an unknown name, is not the service's: the
					// receiver is registered for any sender, so it is ignored.
					try {
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}

					switch (state) {
					case Paused:
						// currentItem is replaced only by a Paused broadcast, and only while
						// pendingItemUpdate is set; every other state is ignored.
						if (pendingItemUpdate) {
							currentItem = intent.getParcelableExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.CURRENT_ITEM");
							
							pendingItemUpdate = false;
						}
						break;

					default:
						break;
					}
				}
			}
		}
	}
}
