/*
 * Background service that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, and saves it back. It handles each request in turn on IntentService's
 * worker thread. Results go out as broadcasts in the default category, carrying the file name or
 * playlist id. The playlist itself is handed over through the static currentPlaylist, which is set
 * before each success broadcast. Every step records its PlaylistStatus both in a volatile field
 * and in private shared preferences, which the static getStatus helpers read. Cancel requests skip
 * the queue: onStartCommand flags the running loader or builder, and the worker checks those flags
 * after its work returns.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241928_PlaylistManager extends IntentService {
	/**
	 * Every broadcast adds CATEGORY, the standard default category. BROADCAST_ERROR and
	 * BROADCAST_PLAYLIST_NOT_LOADED also carry the status name under EXTRA_STATUS.
	 */
	public static final String
	ACTION_LOAD = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.LOAD",
	ACTION_SAVE = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.SAVE",
	ACTION_EXPAND = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.EXPAND",
	ACTION_CANCEL = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.CANCEL",
	BROADCAST_PLAYLIST_LOADED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_SAVED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_SAVED",
	BROADCAST_PLAYLIST_EXPANDED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_ERROR = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.ERROR",
	EXTRA_FILENAME = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS",
	EXTRA_FILES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_MAX_AGE_MILLISECS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	PREFS_KEY_NAME = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager",
	KEY_STATUS = "STATUS",
	CATEGORY = "android.intent.category.DEFAULT";
	/**
	 * Held in a field so that onDestroy and doCancel, running off the worker thread, can mark the
	 * current load or save cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder for the current expand request, kept reachable by cancel for the same reason.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Written only by doCancel; the load and expand branches read it to decide whether to report a
	 * cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * In-process copy of the last value passed to setStatus; broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so other code in the process can read it through getCurrentPlaylist after a loaded
	 * or expanded broadcast.
	 */
	private static Playlist currentPlaylist;

	public Audio241928_PlaylistManager() {
		super("Audio241928_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so stopping the service mid-save does not
		// mark the write cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel(); // Cancel
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours, which is 86,400,000 ms; a value of 0 or less turns off the
				// age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hrs
				// A null or empty name skips loading and reports ERROR_LOADING through the error
				// broadcast.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrived during loading wins over the result, even when a
					// playlist was read.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means loadPlaylist already stored the reason, such as
						// STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast sends
						// that status.
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(CATEGORY);
								// The shared playlist is replaced before sending, so a receiver
								// reacting to the broadcast reads the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(CATEGORY);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else { // ACTION_EXPAND
				if(ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expansion starts from whatever the last load or expand left in the static
					// field; with none, it fails with ERROR_EXPANDING and no id.
					Playlist original = getCurrentPlaylist();
					String filename = null, playlistId = null;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					if(original != null) {
						playlistId = original.id;
						// All four extras are string-array resource ids, each read through
						// getStringArray, so callers supply every one.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty name turns saving off; a null name still reads the flag, and
						// savePlaylist then reports ERROR_SAVING.
						boolean save = ((!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
						Playlist playlist = null;
						if(cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, original.id);
						} else {
							if(original != null) {
								Resources resources = getResources();
								if(resources != null) {
									// The builder starts from the original's id and title, so
									// error broadcasts and the result share the same id.
									expander = new Playlist.PlaylistBuilder(original.id, original.title);
									if(expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// Carries the original's metadata over so the expanded
										// playlist keeps its source, modes and owning screen.
										expander.source = original.source;
										expander.shuffleMode = original.shuffleMode;
										expander.repeatMode = original.repeatMode;
										expander.activityClassName = original.activityClassName;
										playlist = expander
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
									}
								}
							}
						}
						if(expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if(playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								if(playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(CATEGORY);
									setCurrentPlaylist(playlist);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									sendBroadcast(broadcastIntent);
								}
								// Saving comes after the expanded broadcast, so the status moves
								// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								if(save)
									savePlaylist(playlist, filename);
							} else if (!cancelled) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if(ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves the current static playlist; if there is none, savePlaylist reports
					// ERROR_SAVING.
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				} else if(ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand
				}

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time, so a cancel would otherwise wait
			// behind the job it should stop; handling it here flags that job at once.
			if(ACTION_CANCEL.equals(action)) {
				doCancel();
				stopSelf();
			}
		}
		// The cancel intent still reaches the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio241928_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN when nothing was ever stored; a stored name must match a PlaylistStatus
		// constant, because valueOf throws otherwise.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Opens the file with a new loader and checks its age. It reads the playlist only when the
	 * file is fresh. Each outcome except a cancel leaves a status for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// With the default limit, a file changed 25 hours ago gives 90,000,000 ms,
					// above 86,400,000, so it is STALE and not read. A modification time later
					// than the clock also counts as STALE.
					long timeSinceModified = currentTime - (loader.lastModified);
					if(maxAgeMillisecs > 0 && (timeSinceModified < 0 || timeSinceModified > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, where onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(CATEGORY);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the failure tail, which covers a null playlist, an
					// empty name and an IOException alike.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; the file name and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Called from onStartCommand; it only flags the loader and builder, and the worker checks
	 * those flags after loading or building.
	 */
	private void doCancel() {
		cancelled = true;
		if(loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null)
			expander.cancel();
	}
}
