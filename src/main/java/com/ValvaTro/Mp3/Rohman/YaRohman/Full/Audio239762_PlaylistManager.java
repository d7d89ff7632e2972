/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The current playlist lives in a static field: a
 * successful load or expansion replaces it, and expansion and save read it. Each status change is
 * also committed to private shared preferences under STATUS, so other components can poll it
 * through getStatus. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the running job through volatile fields that the worker checks after its long steps.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Long running IntentService for loading and saving playlists
 */
public class Audio239762_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder  expander;
	/**
	 * Mirrors the persisted status; every broadcast reports this field's name, so it must be set
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio239762_PlaylistManager() {
		super("Audio239762_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status_ = Audio239762_PlaylistManager.getStatus(cw);
		return status_ == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status_ = Audio239762_PlaylistManager.getStatus(cw);
		return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status_ = Audio239762_PlaylistManager.getStatus(cw);
		return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio239762_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(
				"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a cancel can
	 * reach a job the worker is still running. It flags the loader and the expander and stops the
	 * service, yet the cancel intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.CANCEL".equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// Stop the current service
					this.stopSelf();
				}
			}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running loader is cancelled unless the status is SAVING, which lets a save in
	 * progress finish; an active expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours; zero or less turns the age check off
				// in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
						"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null or empty filename is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loading because a cancel can arrive during the read; the
					// cancel wins even when a playlist was returned, and that playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Be defensive and bail out if the user cancelled the
						// operation
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio239762_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
					else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio239762_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					Playlist expandedPlaylist = null;
		
					final int filesResId        = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId       = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId   = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save flag is only read for a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// The request was cancelled before the build started, so no builder is created
					// for it.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else {
						final Resources res = this.getResources();
		
						if (res != null) {
							 expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		
							if (expander != null) {
								final String[] files        = res.getStringArray(filesResId);
								final String[] titles       = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes   = res.getStringArray(trackTypesResId);
								
								// Source, modes and owning screen carry over from the unexpanded
								// playlist.
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.activityClassName = playlist.activityClassName;
								expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
					                .build();
							}
						}
					}
					
					// A cancel can land while addTracks or build runs; the result is then
					// discarded and the current playlist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						// Be defensive and avoid using the expanded playlist in
						// case the user cancelled the operation
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
		
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio239762_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(broadcast);
						}
		
						// Saving is a separate step with its own status and broadcast, sent after
						// PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			
			else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio239762_PlaylistManager.getCurrentPlaylist(), filename);
			}
			
			else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the saved file is fresh, and otherwise records why. A failed
	 * open sets ERROR_LOADING, and a cancelled open returns null with the status left for the
	 * caller. A file that is too old sets STALE and is not read, a missing file sets NOT_FOUND,
	 * and other I/O errors set ERROR_LOADING. The loader is kept in the field so onStartCommand
	 * and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed read is an error; a cancel is reported by the caller.
					if (loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long then = loader.lastModified;
				final long diff = now - then;
				// Example: with the 24 h default, a file last changed 25 h ago gives diff
				// 90000000, which is above 86400000, so the status becomes STALE. A modification
				// time in the future gives a negative diff and is treated as stale too.
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
					// The saved playlist is older than allowed
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new loader, then reports SAVED with a PLAYLIST_SAVED broadcast
	 * that carries the filename. A null playlist, a null or empty filename and an IOException all
	 * fall through to ERROR_SAVING and an error broadcast. Setting SAVING first keeps onDestroy
	 * from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				
				return;
			} catch (IOException e) {
				// if we reach here, there's an issue
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {			
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status name; the filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.sendBroadcast(broadcast);
	}
}
