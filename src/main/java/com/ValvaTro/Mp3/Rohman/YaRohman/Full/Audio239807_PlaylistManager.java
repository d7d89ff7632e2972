package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
*	A service that runs in its own thread to perform heavier duty playlist
*	management tasks like loading playlists, saving playlists and building
*	playlists from resources.
*/
public class Audio239807_PlaylistManager extends
		IntentService {
	/**
	 * Current status for this service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Use this loader to load or save a playlist
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Use this expander to expand a playlist
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set to true if a request to cancel has come in.
	 */
	private volatile boolean cancelled;

	/**
	 * The current playlist - Static so that it can be read without an
	 * instance of the service
	 */
	private static Playlist currentPlaylist;

	public Audio239807_PlaylistManager() {
		// The string names the IntentService worker thread; every intent runs on it one at a time,
		// in arrival order.
		super("Audio239807_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/*
		 * If we get destroyed we want to be sure that we've canceled any
		 * long-running operation other than saving so that it doesn't keep
		 * running after the service itself should be finished.
		 */

		if (status != PlaylistStatus.SAVING) {
			// Only the loader is left running while saving, so an in-progress write is not cut off
			// and left partial.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled regardless of status, since an expansion never writes a file
		// itself.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * INTENT HANDLER: This runs in the service's own worker thread.
	 * 
	 * The intent given to this intent service must specify one of the
	 * supported actions:
	 * 
	 * action.LOAD: Loads a playlist from the specified filename
	 * (PlaylistManager.extra.FILENAME) into the current playlist. Will only
	 * load playlists whose age is within the time span
	 * (PlaylistManager.extra.MAX_AGE_MILLISECS) - Defaults to one day. This
	 * broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 * 
	 * action.EXPAND: Expands the current playlist from resource string arrays
	 * that follow the parallel array structure of the playlist items:
	 * PlaylistManager.extra.FILES_RES_ID: file names,
	 * PlaylistManager.extra.TITLES_RES_ID: file titles,
	 * PlaylistManager.extra.DESCRIPTIONS_RES_ID: file descriptions,
	 * PlaylistManager.extra.TRACK_TYPES_RES_ID: file track types.
	 * This broadcasts PLAYLIST_EXPANDED or ERROR. If
	 * PlaylistManager.extra.SAVE_AFTER_EXPANDING is true, the expanded
	 * playlist is saved to PlaylistManager.extra.FILENAME afterwards.
	 * 
	 * action.SAVE: Saves the current playlist to
	 * PlaylistManager.extra.FILENAME. This broadcasts PLAYLIST_SAVED or ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.
						getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME");
				// A missing extra means one day: 86400000 ms = 24 * 60 * 60 * 1000.
				final long max_age =
						intent.
								getLongExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS",
										86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist =
							loadPlaylist(filename, max_age);
					// A cancel arriving during the load wins over a loaded result, so a cancelled
					// load never replaces the current playlist.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast =
									new Intent();
							broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers that
							// call getCurrentPlaylist() see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
									filename);
						    sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast =
								new
										Intent();
						broadcast.
						setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand =
						currentPlaylist;
				String toExpandId = null;
				if (toExpand != null) {
					toExpandId = toExpand.id;
					final int files_id =
							intent.
									getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID",
											0);
					final int titles_id =
							intent.
									getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID",
											0);
					final int
							descriptions_id =
							intent.
									getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int
							track_types_id =
							intent.
									getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
							intent.
									getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR.
					final boolean save_after =
							!"".equals(filename)
									&&
									intent.
											getBooleanExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
													false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					}
					else if (toExpand != null) {
						Resources r =
								getResources();
						if (r != null) {
							expander =
									new Playlist.PlaylistBuilder(toExpandId, toExpand.title);
							if (expander != null) {
								// Each id defaults to 0 when the extra is absent, and
								// Resources.getStringArray throws Resources.NotFoundException for
								// an id that does not exist.
								final String[] files =
										r.getStringArray(files_id);
								final String[] titles =
										r.getStringArray(titles_id);
								final String[] descs =
										r.getStringArray(descriptions_id);
								final String[] trackTypes =
										r.getStringArray(track_types_id);
								// Playlist-level fields are copied from the current playlist so
								// only the tracks change on expansion.
								expander.source = toExpand.source;
								expander.shuffleMode = toExpand.shuffleMode;
								expander.repeatMode = toExpand.repeatMode;
								expander.activityClassName = toExpand.activityClassName;
								expandedPlaylist =
										expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast =
									new
											Intent();
							broadcast.
							setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
						    sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (save_after) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.
						getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.CANCEL".equals(action)) {
				// No op: cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Cancel loads and playlist expansions
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if we are cancelling
		if (intent != null) {
			// Cancel is handled here because onStartCommand runs on the main thread while
			// onHandleIntent may be busy; the flag and cancel calls reach the running job.
			if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, reaching onHandleIntent where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the current playlist, or null if none has been loaded or
	 * expanded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Given a filename, loads a playlist from the app private context. Checks
	 * to be sure that the playlist isn't stale first: If it is, returns null,
	 * otherwise tries to load it.
	 * 
	 * @param filename
	 * @param thresholdMs
	 *            Age threshold for loading
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long thresholdMs) {
		Playlist toLoad = null;
		loader =
				new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long current =
						System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the file timestamp; a negative age means a timestamp in
					// the future and is treated as stale.
					final long age =
							current - loader.lastModified;
					// A threshold of zero or less turns the staleness check off, so any age loads.
					if ((thresholdMs > 0) &&
							((age < 0) || (age > thresholdMs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						toLoad =
								loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// reversing them would make this branch unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return toLoad;
	}

	/**
	 * Saves the given playlist to the indicated filename and broadcasts
	 * either PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(final Playlist toSave, final String filename) {
		boolean saved = false;
		if (toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning loader makes a later onDestroy or cancel act on this save's loader
			// instead of an earlier load.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status and stores it in shared preferences
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The volatile field serves this instance; the preference copy lets other components read
		// the status through getStatus().
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the stored status is current before the next
				// step or broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * Returns the status as saved in shared preferences, so that it can be
	 * checked from outside the service's thread.
	 * 
	 * @param ctx
	 *            A context wrapper with which to look up preferences
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.
						getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains("STATUS")) {
			current =
					PlaylistStatus.
							valueOf(prefs.
									getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return current;
	}

	/**
	 * Setter for currentPlaylist
	 */
	static void setCurrentPlaylist(final Playlist toSet) {
		currentPlaylist = toSet;
	}

	/**
	 * Send an error status: The filename and the playlist ID are added as
	 * extras when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read at send time, so callers set the status before calling this.
		broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns the current expand status
	 * 
	 * @param ctx
	 *            A context for shared preferences
	 * @return true if expanding
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus checkStatus = getStatus(ctx);
		return checkStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current load status
	 * 
	 * @param ctx
	 *            A context for shared preferences
	 * @return true if loading or expanding
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus checkStatus = getStatus(ctx);
		// EXPANDING counts as loading too, since an expansion replaces the current playlist.
		return checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current save status
	 * 
	 * @param ctx
	 *            A context for shared preferences
	 * @return true if saving or expanding
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus checkStatus = getStatus(ctx);
		// EXPANDING counts as saving because an expansion may end with a save.
		return checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING;
	}
}
