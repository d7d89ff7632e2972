/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. It reports each outcome as a broadcast and stores the current PlaylistStatus name in
 * private shared preferences, so other components can query it through the static getStatus and
 * is* helpers. onHandleIntent picks a path by action: load reads a file through a PlaylistLoader
 * and checks its age, expand builds a new playlist from four string-array resources plus settings
 * copied from the current one, and save writes the current playlist. The static playlist is shared
 * with callers and is replaced only after a successful load or expansion. Cancel requests are
 * acted on in onStartCommand, which sets a volatile flag and cancels the active loader and builder
 * while the worker thread may still be busy.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio242046_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ROOT_PREF_KEY = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    public static final String ACTION_SAVE = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_LOADED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it is shared by every instance and by callers of getPlaylist and setPlaylist;
     * onHandleIntent assigns it before sending PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private static Playlist playlist = null;
    /**
     * Last value passed to setStatus, kept in memory so broadcasts can report it without reading
     * preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and change
     * them while onHandleIntent may be running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;


    public Audio242046_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio242046_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Returns a playlist only when the loader opens the file, is not cancelled, has not failed and
     * the file passes the age check. In every other case it returns null: STALE, ERROR_LOADING or
     * NOT_FOUND is set, or, on cancellation, the status is left unchanged.
     */
    private Playlist loadPlaylist(String sourceFile, long maxAgeMillis)
    {
        Playlist localPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, sourceFile);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with maxAgeMillis 86400000 (24 h) and a file modified 25 h
                        // earlier, timeDiff is 90000000, which exceeds the limit, so the status is
                        // STALE and null is returned; with maxAgeMillis 0 the age is not checked.
                        long timeDiff = now - loader.lastModified;
                        // a positive maximum age rejects files that are too old or dated in the future
                        if ((maxAgeMillis > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMillis))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            localPlaylist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        // The file name and key must match those that setStatus writes, which are the values of
        // ROOT_PREF_KEY and PREF_KEY_STATUS.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                savedStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return savedStatus;
    }

    static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED with the target file name. A null
     * playlist, a null or empty target, or an IOException ends in ERROR_SAVING and an error
     * broadcast carrying the target (which may be null).
     */
    private void savePlaylist(Playlist playlistToSave, String targetFile)
    {
        if ((playlistToSave != null) && (targetFile != null) && (!"".equals(targetFile))) {
            setStatus(PlaylistStatus.SAVING);
            boolean savedToInternalStorage = false;
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, targetFile);
                    savedToInternalStorage = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (savedToInternalStorage) {
                    Intent intent = new Intent();
                    intent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", targetFile);
                    sendBroadcast(intent);
                    // Returning here keeps the successful save from falling through to the error
                    // status and error broadcast below.
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(targetFile, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;

        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error, so receivers can tell apart, for example,
     * CANCELLED_LOADING and ERROR_SAVING; each extra for file or playlist id is added only when
     * its value is non-null.
     */
    private void broadcastError(String filenameorNull, String playlistnameorNull)
    {
        Intent intent = new Intent();
        intent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS", status.name());

        if ((filenameorNull != null)) {
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filenameorNull);
        }
        if (playlistnameorNull != null) {
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID", playlistnameorNull);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While the status is SAVING the loader is left alone; otherwise a pending or running loader
     * is marked CANCELLED. A running or pending builder is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String actionString = intent.getAction();
            // LOADING is stored before the read starts, so isLoading reports true for the whole
            // load.
            if (ACTION_LOAD.equals(actionString)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist loadedPlaylist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancellation signals (the service flag, the loader or the
                    // builder) turns the result into CANCELLED_LOADING plus an error broadcast,
                    // even if a playlist was read.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getPlaylist see the new one.
                            playlist = loadedPlaylist;
                            broadcastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            notLoadedIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(actionString)) {
                // Expansion needs an existing shared playlist; without one it ends in
                // ERROR_EXPANDING with no file or playlist id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    String playlistName = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // Saving is requested only when the flag is true and the filename is not
                    // empty. A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;

                    Playlist expandedPlaylist = null;
                    // If a cancel arrived before building started, nothing is built and
                    // CANCELLED_EXPANDING is reported with the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current id and title, copies source,
                            // shuffle, repeat and activity class below, and takes its tracks from
                            // the four resource arrays passed to addTracks.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] playlistfilenames = resources.getStringArray(filesResId);
                                String[] playlistitemtitles = resources.getStringArray(titlesResId);
                                String[] playlistitemdescriptions = resources.getStringArray(descriptionsResId);
                                String[] playlisttracktypes = resources.getStringArray(trackTypesResId);

                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.activityClassName = currentPlaylist.activityClassName;

                                expandedPlaylist = expander.addTracks(playlistfilenames, playlistitemtitles, playlistitemdescriptions, playlisttracktypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over whatever build returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        boolean savedToInternalStorage = false;
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // As with loading, the shared playlist is swapped before the broadcast
                            // goes out.
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                            savedToInternalStorage = true;
                        }
                        // savePlaylist then moves the status from EXPANDED to SAVING and on to
                        // SAVED or ERROR_SAVING.
                        if ((savedToInternalStorage) && (saveAfterExpanding))
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(actionString)) {
                // The save uses the shared static playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(actionString)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled. The cancel intent is still passed to super and
     * reaches onHandleIntent, where it does nothing. The flag is never cleared, so later load or
     * expand requests handled by this instance are reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
