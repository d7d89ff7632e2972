/*
 * Runs playlist loading, expanding and saving as background work, and reports each outcome through
 * broadcasts and a status kept in shared preferences. Callers send ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents. onHandleIntent handles the first three one at a time on
 * the worker thread, while onStartCommand catches a cancel early enough to reach work that is
 * already running. A load stores the parsed playlist in a static field; an expand rebuilds it with
 * tracks from string-array resources, and a save writes it to a file. setStatus updates both the
 * in-memory and the stored status, and the static helpers read the stored one so other components
 * can check progress.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.PlaylistBuilder;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243109_PlaylistManager extends IntentService {


    public static final String ACTION_LOAD = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_LOADED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREFS_NAME = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager";
    /**
     * Process-wide playlist, set by a successful load or expand or by setPlaylist and read by
     * expand and save. An expand or save therefore needs one of those to have run first.
     */
    private static Playlist playlist;

	public static final String ACTION_EXPAND = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_EXPANDED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS";
    /**
     * Preference key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";
	private static final int DAYS = 1;
	/**
	 * Default max age for loads that carry no EXTRA_MAX_AGE_MILLISECS: 1 × 86,400,000 = 86,400,000
	 * ms.
	 */
	private static final long ONE_DAY_MILLISECS = DAYS * DateUtils.DAY_IN_MILLIS;


	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile. status mirrors the last value passed to setStatus, and the
	 * broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent in onStartCommand. It is checked after a load and both before and
	 * after an expand.
	 */
	private volatile boolean cancelled;

	public Audio243109_PlaylistManager() {
		super("Audio243109_PlaylistManager");
	}


    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns the parsed playlist only when the file opens and passes the age check. Otherwise it
     * returns null after recording why (STALE, ERROR_LOADING or NOT_FOUND). For a cancelled loader
     * it leaves the LOADING status that onHandleIntent set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if(loader != null)
        {
            try
            {
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Parsing only happens when the loader is neither cancelled nor failed.
                // onHandleIntent reports a cancelled loader as a cancelled load.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // A zero or negative maxAgeMillisecs skips the age check. With the one-day
                    // default, a file modified 30 hours earlier has an age of 108,000,000 ms,
                    // which exceeds 86,400,000, so it is marked STALE and never read. A
                    // modification time later than now gives a negative age and is also treated as
                    // stale.
                    long fileAge = currentTime - loader.lastModified;
                    if(maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by this service and returns UNKNOWN when none is stored.
     * valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name;
     * setStatus only ever writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on, without a load.
     */
    static void setPlaylist(Playlist playlist) {
        Audio243109_PlaylistManager.playlist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it records SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A missing input or an IOException falls
     * through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent broadcastIntent;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static helpers can read the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
	}

	/**
	 * Reports the current status field, so every caller sets the specific failure status first.
	 * The filename and playlist id extras are added only when non-null, which lets receivers tell
	 * load and save errors from expand errors.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These checks read preferences rather than the instance field, so they work from any
	 * ContextWrapper without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A load that is pending or running is cancelled by
		// setting its state directly.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action, filename, playlistId;
        Intent broadcastIntent;
		Playlist playlist;
		if(intent != null)
		{
			action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                // A zero or negative value disables the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over any result. Even a playlist that was read
                    // is discarded and reported as CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only here, on success. A stale,
                            // missing or failed load keeps the previous one.
                            Audio243109_PlaylistManager.playlist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }

                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without cancellation. The status
                        // extra tells receivers why; for example, STALE means the file existed but
                        // was older than the max age.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the statically held playlist. Without one it fails at once
                // with ERROR_EXPANDING and no id.
                playlist = Audio243109_PlaylistManager.playlist;
				Resources resources;
				String[] titles, descriptions, trackTypes, files;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpanding = false;
				if(playlist != null)
				{
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string check. In that case
					// savePlaylist later records ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips building. Because playlist
					// becomes null, the !cancelled guard below keeps this case from also being
					// reported as ERROR_EXPANDING.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else if(playlist != null && (resources = getResources()) != null)
					{
						expander = new PlaylistBuilder(playlist.id, playlist.title);
						if(expander != null)
						{

							// Each resource id comes from its own extra and defaults to 0 when
							// absent.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// The id and title go to the constructor and these settings are
							// copied, so the rebuilt playlist keeps them alongside the new tracks.
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.activityClassName = playlist.activityClassName;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// Catches a cancel that reached the builder while addTracks and build were
					// running.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

							if(playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio243109_PlaylistManager.playlist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcastIntent);
							}

						// Saving comes after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}

					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is held statically; a null one ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
                        Audio243109_PlaylistManager.playlist
						,
                        intent.getStringExtra(EXTRA_FILENAME));
			}

			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
        // reach a load or expand still running on the worker thread instead of waiting behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            // Requests the service to stop. onDestroy then repeats the cancellation for any loader
            // or expander still pending or running.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}
}
