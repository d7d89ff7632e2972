/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. The loaded or expanded playlist is kept in a static field
 * shared across the process. Each phase is written both to a volatile field and to shared
 * preferences, so the static readStatus helpers can report it without a service instance. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it sets a flag and stops the loader
 * or expander the worker is using; the worker checks those before broadcasting. Saving happens
 * either on request or after an expand.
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
 * An {@link IntentService} subclass for handling asynchronous manipulation of
 * the playlist.
 */
public class Audio239808_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and read by the SAVE and EXPAND actions; this class
     * replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last written by setStatus. broadcastError and the not-loaded broadcast
     * send its name, so it must be set before they run. It is volatile because onDestroy reads it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader in current use, either for reading or, after savePlaylist, for writing. It is
     * kept in a field so onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent on the main thread and not cleared anywhere in this class, so later
     * LOAD and EXPAND requests handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio239808_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio239808_PlaylistManager");
    }

    /**
     * Reads the status of the playlist manager from the shared preferences
     *
     * @param context preferences Context used to access shared preferences where status is stored
     * @return the status of the playlist manager
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        // Uses the same preferences name and private mode (0) as setStatus, so this sees the
        // status the service last committed.
        SharedPreferences preferences = context.getSharedPreferences(
            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager",
            0
        );

        // When no STATUS key exists, UNKNOWN is returned. A stored name must match a
        // PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
        if (preferences != null && preferences.contains("STATUS"))
            value = PlaylistStatus.valueOf(
                preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
                )
            );

        return value;
    }

    /**
     * Determines if the playlist is being expanded.
     *
     * @param context preferences Context used to access a shared preference
     * @return true, if the stored status is EXPANDING
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist is being loaded from file or expanded
     *
     * @param context preferences Context used to access a shared preference
     * @return true, if the stored status is LOADING or EXPANDING
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, so both report
        // busy during an expand.
        return (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Determines if the playlist is being saved to file or expanded
     *
     * @param context preferences Context used to access a shared preference
     * @return true, if the stored status is SAVING or EXPANDING
     */
    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that the SAVE and EXPAND actions will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory status and persists its enum name under STATUS. commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager",
            0
        );

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader in the field is the one writing the file, so it
        // is left running; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            // attempt to stop the loader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            // attempt to stop the expander
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, handling one intent at a time in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.action.LOAD".equals(action))
            {
                // The status is LOADING first; loadPlaylist then overwrites it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(
                    "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME"
                );
                // Defaults to 86,400,000 ms (24 hours); a value of 0 or less disables the age
                // check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                    "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );

                // A null or empty name fails before any file access.
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is discarded rather than published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published to the shared static field before the
                            // broadcast is sent, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(
                                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                                playlistFilename
                            );
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // playlist not available
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left so receivers can tell why loading
                        // failed, e.g. STALE when the file was older than maxAge or NOT_FOUND when
                        // it was missing.
                        broadcast.putExtra(
                            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS",
                            status.name()
                        );

                        broadcast.putExtra(
                            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                            playlistFilename
                        );

                        sendBroadcast(broadcast);
                    }
                }
            }
            else
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.action.EXPAND".equals(action))
            {
                // Builds a new playlist under the current playlist's id and title, with tracks
                // added from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = getCurrentPlaylist();

                if (source != null)
                {
                    final String playlistId = source.id;
                    // All four resource IDs default to 0, so callers must supply each one for
                    // getStringArray to find an array.
                    final int filesId = intent.getIntExtra(
                        "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID",
                        0
                    );
                    final int titlesId = intent.getIntExtra(
                        "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID",
                        0
                    );
                    final int descriptionsId = intent.getIntExtra(
                        "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                    );
                    final int typesId = intent.getIntExtra(
                        "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                    );
                    final String playlistFilename = intent.getStringExtra(
                        "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME"
                    );
                    // Saving after the expand needs the SAVE_AFTER_EXPANDING flag and a name other
                    // than the empty string. A null name passes this test, but savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean save = (
                        !"".equals(playlistFilename) &&
                        intent.getBooleanExtra(
                            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        )
                    );

                    Playlist playlist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    else
                    if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Assigned to the field before addTracks runs, so a CANCEL arriving
                            // during the build can reach it.
                            expander = new Playlist.PlaylistBuilder(
                                source.id,
                                source.title
                            );

                            if (expander != null)
                            {
                                // copy the remaining playlist fields to the expander
                                expander.source = source.source;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.activityClassName = source.activityClassName;

                                // The arrays are passed in the order files, titles, descriptions,
                                // types, and build produces the expanded playlist.
                                playlist = expander.addTracks(
                                    resources.getStringArray(filesId),
                                    resources.getStringArray(titlesId),
                                    resources.getStringArray(descriptionsId),
                                    resources.getStringArray(typesId)
                                ).build();
                            }
                        }
                    }

                    // An expander cancelled mid-build takes precedence over any playlist it
                    // returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with LOAD, the shared playlist is replaced before receivers are
                            // told.
                            currentPlaylist = playlist;

                            broadcast.putExtra(
                                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                            );
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends in SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Reached only when no playlist was built and the cancelled flag is still
                        // clear.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is currently shared; a null playlist or a missing name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent.getStringExtra(
                    "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME"
                );

                savePlaylist(currentPlaylist, playlistFilename);
            }
            else
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.action.CANCEL".equals(action))
            {
                // This is implemented in onStartCommand
            }
        }
    }

    /**
     * Opens the file and reads it only when its modification time is within maxAge of the time
     * taken just before opening. Example: now 10,000 and lastModified 4,000 give an age of 6,000,
     * which is FRESH for maxAge 7,000 and STALE for 5,000. A negative age counts as STALE unless
     * maxAge is 0 or less. Only the FRESH path reads a playlist; if the loader is cancelled
     * without failing, the status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge)
    {
        Playlist playlist = null;

        // Stored in the field before open, so a CANCEL on the main thread can mark it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Captured before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.lastModified;

                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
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
     * Writes source to the named file through a loader that wraps it. Any path that does not reach
     * saved = true ends with ERROR_SAVING and an error broadcast carrying the name: a null source,
     * a null or empty name, or an IOException from save.
     */
    private void savePlaylist(final Playlist source, final String playlistFilename)
    {
        boolean saved = false;

        if (
                source != null &&
                        playlistFilename != null &&
                        !"".equals(playlistFilename)
                )
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load loader in the field, which is why onDestroy leaves the field's
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(source);
            if (loader != null)
            {

                try
                {
                    loader.save(this, playlistFilename);
                    // Set only after save returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    );
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(
                            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                            playlistFilename
                    );

                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }


    /**
     * Sends the ERROR broadcast with the current status name. The filename and playlist id extras
     * are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String playlistFilename, final String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(
            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.broadcast.ERROR"
        );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(
            "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS",
            status.name()
        );
        if (playlistFilename != null)
        {
            broadcast.putExtra(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                playlistFilename
            );
        }
        if (playlistId != null)
        {
            broadcast.putExtra(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
            );
        }

        sendBroadcast(broadcast);
    }


    /**
     * Runs on the main thread as each intent arrives, before the worker sees it, so a CANCEL can
     * stop work already in progress instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239808.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // The CANCEL intent still goes to super below and is queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
