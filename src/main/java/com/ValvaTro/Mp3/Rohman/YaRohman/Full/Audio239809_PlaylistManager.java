package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread.
 * Its status is mirrored into shared preferences so other components can query it without binding.
 */
public class Audio239809_PlaylistManager extends IntentService {
	/*
	 * Constants for communicating with broadcast receivers
	 */ 
	public static final String SHARED_PREFS_NAME =
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager";

	public static final String ACTION_LOAD = 
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager.action.CANCEL";
	public static final String ACTION_ERROR = (
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager" +
					".broadcast.ERROR");
	   public static final String ACTION_PLAYLIST_LOADED =
				"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager" +
						".broadcast.PLAYLIST_LOADED";
	/**
	 * This broadcast action indicates that the playlist was created by expanding the
	 * current playlist with the arrays of MP3 file IDs, titles, descriptions and track
	 * types of the tracks. EXTRA_PLAYLIST_ID holds the ID of the expanded playlist.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager" +
			".broadcast.PLAYLIST_EXPANDED";
	/**
	 * This broadcast action indicates that the playlist saved to the file in 
	 * EXTRA_FILENAME could not be loaded; EXTRA_STATUS tells the reason.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager" +
			".broadcast.PLAYLIST_NOT_LOADED"; 
	/**
	 * This broadcast action indicates that the playlist was saved to the file in
	 * EXTRA_FILENAME.
	 */
	public static final String ACTION_PLAYLIST_SAVED =
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239809.PlaylistManager" +
			".broadcast.PLAYLIST_SAVED"; 

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before
	 * widening to long.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/*
	 * BUNDLE PARAMS
	 */
	/**
	 * The name of an extra parameter that must be included in the Intents posted to
	 * cause the PlaylistManager to load or expand or save the playlist with the name represented by
	 * the value of the parameter.
	 */
	public static final String EXTRA_FILENAME = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME";

	/**
	 * The name of an extra parameter with the resource ID of the array of IDs of the tracks' MP3 files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The name of an extra parameter with the resource ID of an array of Strings, the titles of the tracks
	 * in the playlist, in parallel with the array of the IDs of the MP3 tracks.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The name of an extra parameter with the resource ID of an array of Strings, the track types of the tracks
	 * in the playlist, in parallel with the array of the IDs of the MP3 tracks.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The name of an extra parameter with the resource ID of an array of Strings, the descriptions of the tracks
	 * in the playlist, in parallel with the array of the IDs of the MP3 tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The name of an extra parameter with a long whose value is the maximum age of a playlist, in milliseconds,
	 * before it is considered stale--i.e. no longer usable.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The name of an extra parameter with the name of the playlist that was successfully loaded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The name of an extra parameter with the actual PlaylistStatus of the PlaylistManager at the time the 
	 * broadcast containing the parameter was sent.
	 */
	public static final String EXTRA_STATUS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS";

	/*
	 * STATE VARIABLES
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by ACTION_CANCEL in onStartCommand and never reset, so every later request handled by
	 * this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/*
	 * Constructor, methods overriding IntentService and Service methods, and methods called
	 * to perform work requested by clients
	 */
	/**
	 * Constructs the Audio239809_PlaylistManager
	 */
	public Audio239809_PlaylistManager() {
		super("Audio239809_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives a single service instance and is shared by every caller in
	 * the process.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns null unless the file loads without cancellation or failure and is within
	 * maxAgeMillis. The status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING to say which
	 * case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not count against the
				// playlist's age.
				long now = System.currentTimeMillis();				
				playlistLoader.open(this, filename);
				// On cancellation no status is set here, leaving LOADING for the caller to resolve;
				// a failure is ERROR_LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = (now - playlistLoader.lastModified);
					// if the loaded playlist isn't too old (a max age of 0 or less means no limit), return it
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return result;
	}  

	/**
	 * Reads the status last written by setStatus, or UNKNOWN if none was ever stored. valueOf
	 * throws if the stored name no longer matches a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				cw.getSharedPreferences(SHARED_PREFS_NAME, 
						Activity.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName =
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		  currentPlaylist = playlist;
		 }
	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
	 * broadcast. Success broadcasts ACTION_PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// if the playlist is valid and the filename specified to save to is not null or "",
		// save the playlist to the file
		if (playlist !=null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);

				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	/**
	 * commit() writes synchronously, so a status read from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so setStatus must be called before this to report the right
	 * reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	 
	 static boolean isExpanding(ContextWrapper cw) {
		 return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as saving as well as loading, because an expand request may save its
		// result afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} 
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancels the loader only while it is reading or writing and no save is in progress, so a
		// save under way is allowed to finish.
		if (!(status == PlaylistStatus.SAVING ||
				playlistLoader == null ||
				!(playlistLoader.isPending() || playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is still reported as cancelled and is not made current.
					if ( // if the operation was cancelled, either by request or while
							// the loader or the expander was running
							cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// playlist was successfully loaded--notify observers and provide
						// the name of the file it was loaded from.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist is made current before observers are notified, so a
						// receiver calling getCurrentPlaylist sees it.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
					else {
						// playlist was not loaded, either because it was not found (never was saved),
						// or because it was too old, or because there was an loading error. Notify
						// observers with the status.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					// Reached on a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding starts from the static currentPlaylist. Without a prior successful
				// load or expand, it fails with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing extra gives resource ID 0; getStringArray then throws
					// Resources.NotFoundException.
					final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveExpanded = ( !"".equals(filename)	&&
							intent.getBooleanExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);													
					}
					else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {					
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesRes);
								final String[] titles = resources.getStringArray(titlesRes);
								final String[] descriptions = resources.getStringArray(descriptionsRes);
								final String[] trackTypes = resources.getStringArray(trackTypesRes);
								expander.source = playlistToExpand.source;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								expander.activityClassName = playlistToExpand.activityClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expander cancellation takes precedence over a built playlist, mirroring the
					// load path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);														
					}				
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so observers see the
						// expanded playlist even if the save then fails.
						if (saveExpanded) {
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);										
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself; the status set just above covers a null
				// playlist or filename.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread rather than queued behind the running
			// request in onHandleIntent. Otherwise it could not interrupt work already in
			// progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// if the loader is running, cancel it
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// if the expander is running, cancel it
				if (expander != null)
					expander.cancel();
				// stop this service as soon as possible
				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
