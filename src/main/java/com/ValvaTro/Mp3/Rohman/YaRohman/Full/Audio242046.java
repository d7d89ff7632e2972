/*
 * Runs one audio playlist screen: it builds the playlist from resource arrays or gets it through
 * Audio242046_PlaylistManager, shows it in a RecyclerView, and controls a bound AudioService by
 * sending it play, pause, stop, previous and next intents. When the list is expandable, the
 * manager does the loading and expanding in the background and reports back with broadcasts, which
 * PlaylistManagerReceiver turns into a new local playlist that is then handed to the service.
 * AudioServiceReceiver updates the title, seek bar, play/pause buttons and blinking time text, but
 * only while the service holds a playlist that isSameAs this one. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local and the service playlist. Track
 * context-menu actions set a track as a ringtone, notification or alarm sound through a chain of
 * permission steps, share text, fetch and show track metadata in managed dialogs, or drive
 * AudioCacheService.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioService.PlaybackState;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.AdvanceMode;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.PlaylistBuilder;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.PlaylistSource;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.RepeatMode;
import com.ValvaTro.Mp3.Rohman.YaRohman.Full.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-selection and
 * context-menu listener, so every user action on the list comes back into this class.
 */
public class Audio242046 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.PlaylistItemListener,
        AudioListAdapter.TrackContextMenuListener {

    private static boolean sShowDebugInfo = true;

    // Stores details for the parent activity for navigation
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Resolved in onCreate and then used only to look up the fallback label text when a share has
     * nothing better to say about the track.
     */
    private int labelResId = -1;
    /**
     * Set from onToolbarSwatchReady when a real colour arrives, and painted onto the
     * music_controls bar so the controls match the toolbar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing; it is saved
     * as "StatusText" and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it against the no_track string.
     */
    private String statusText;

    // Start the refresh animation once the refresh menu item exists
    private boolean progressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and holds a reference to it; onCreate
     * sets it whenever the playlist turns out to be expandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; onRestart uses it to
     * reload or re-expand, and onStop uses it to save the expanded list.
     */
    private boolean playlistExpandable;

    // restoring track info
    boolean showingTrackInfo;
    /**
     * These strings are filled by showTrackInfo, read by onPrepareDialog to populate
     * IDD_TRACK_INFO, and saved and restored through the instance state so an open info dialog can
     * be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; onSaveInstanceState captures it and
     * onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for IDD_TRACK_INFO and null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Track whose metadata is being fetched; a non-null value is saved as "GettingTrackInfo", and
     * finding it again in onCreate makes the playlist load with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that isNotLastBadStream compares against, so a stream equal to it is not fetched
     * again; volatile makes a write from another thread visible here.
     */
    volatile String lastBadStreamUri;

	/*--------------------------------------*\
	|	Track Context Menu IDs				|
	\*--------------------------------------*/

    private static final int MENUID_TRACK_RINGTONE = 1;
    private static final int MENUID_TRACK_NOTIFICATION = 2;
    private static final int MENUID_TRACK_ALARM = 3;
    private static final int MENUID_TRACK_SHARE = 4;
    private static final int MENUID_TRACK_INFO = 6;
    /**
     * Cache action group ids: onContextItemSelected reads a menu item's group id as one of these
     * values and its item id as the track's index in the playlist.
     */
    private static final int MENUID_CACHE_QUEUE = 11;
    private static final int MENUID_CACHE_DOWNLOAD = 12;
    private static final int MENUID_CACHE_CANCEL = 13;
    private static final int MENUID_CACHE_PLAY = 14;
    private static final int MENUID_CACHE_PLAY_STREAM = 15;
    private static final int MENUID_CACHE_PAUSE = 16;
    private static final int MENUID_CACHE_STOP = 17;
    private static final int MENUID_CACHE_RESET = 18;
    private static final int MENUID_CACHE_DELETE = 19;

    // Permission request codes
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * The permission codes double as the pending request code carried through the confirm dialog
     * and requestPermissions, and setRingtoneWithPermission maps each to a RingtoneManager type.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog IDs
    static final int IDD_TRACK_INFO = 2;
    /**
     * IDD_METADATA is the indeterminate progress dialog shown while metadata is fetched, and
     * IDD_TRACK_INFO is the dialog that then shows the result.
     */
    static final int IDD_METADATA = 3;

    /**
     * Both hold -1 when nothing is pending; otherwise they remember which sound type and which
     * track the user chose while the permission dialog or settings screen is open, and they are
     * reset to -1 on completion, denial or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onServiceConnected and set to null in onDestroy; code reaching the service
     * checks it for null first or relies on isCurrentPlaylistPlaying, which is false while it is
     * null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This screen's playlist; null until built in onCreate or delivered by the manager, and it may
     * be swapped for the service's own instance when the two are the same list, so both share one
     * current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * accentColor tints active controls and inactiveColor tints switched-off indicators;
     * applyThemeColors recomputes both from the toolbar theme or a swatch colour.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true once the connection is up, while serviceBindRequested is set before
     * bindService so onStart does not bind twice while a connection is still pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set while the activity is handing over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Feature switches for the context-menu entries and the toolbar share item;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore trackCache;
    /**
     * Set by cacheConnection; when it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private PlaylistCacheTask playlistCacheTask;
    private boolean cacheBound;

    /**
     * True only on a fresh create; whichever of onServiceConnected or refreshPlaylistView first
     * finds both a playlist and the service may start track 0, and then clears it so autoplay
     * happens at most once.
     */
    private boolean needsInitialExpand;
    protected MenuItem refreshMenuItem;

    /**
     * Flipped by each run of the blinker, so successive runs alternate the current-time text
     * between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the activity's thread and used to post dialog and result work back onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef leads to the running
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, time texts and buttons can show its
            // real position and state.
            updateSeekBar();

            if (audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // An idle service with no list receives this screen's list without autoplay; if it
            // already holds the same list, this screen adopts the service's instance and points
            // the adapter at it so highlights follow the service's cursor.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(current)) {
                    playlist = current;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // The initial autoplay happens here when the service connects after the list was
                // built, and only on an idle service or one paused on another list.
                if (needsInitialExpand) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(current))) {
                        playTrackAtIndex(0);
                    }
                    needsInitialExpand = false;
                }
            }
            // The indicators read the saved preferences, so they show the stored modes whatever
            // list the service holds.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Chooses the cache file this screen's tracks are tracked in, before any cache action
            // uses the service.
            cacheService.setCurrentCache("Audio242046_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped with the connection so nothing holds cache data from a service that is gone.
            trackCache = null;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the manager's results: a loaded or expanded list replaces the local playlist and is
     * synced into the service, a missing saved list triggers an expand, and an expand error ends
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We may need to keep the current position
                boolean keepPosition = true;
                // keepPosition is worked out before playlist is replaced, so it compares the
                // service's list with the old local one; it is false when there is no service or
                // the service holds a different list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepPosition = false;
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands its result over through a static accessor; when that returns
                // null, nothing on screen or in the service changes.
                Playlist newPlaylist = Audio242046_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes win over whatever the loaded list carried, so the user's
                    // last choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update the indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the loaded list back to the manager's file with the saved modes
                    // applied.
                    savePlaylist();

                    // When the service was already on the old version of this list, it is handed
                    // the new instance again with its retry count reset.
                    if (keepPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    // A paused service on this list keeps the time text blinking after the reload,
                    // as it would have before.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from its resource arrays
                // through an expand.
                expandPlaylist();
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We may need to keep the current position
                boolean keepPosition = true;
                // Same handling as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // animation is ended afterwards.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keepPosition = false;
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio242046_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update the indicators
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (keepPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                collapseRefreshAction();
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, since valueOf
                // throws for any other string; a missing extra is skipped.
                String status = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            // Only a failed expand ends the refresh animation; other error states
                            // leave it running.
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while the service holds this screen's list; otherwise
            // another screen's playback would move this seek bar and title.
            if (!isCurrentPlaylistPlaying()) {

            } else {
                if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATE");
                    intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                    // A stateName that is missing or not a PlaybackState name is not the service's
                    // broadcast; it is ignored.
                    PlaybackState state;
                    try {
                        state = PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        // A new track is being prepared: the title takes the service's now-playing
                        // text, the pause button shows, and position and time reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The seek bar reference is cleared in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked after a stop unless it already shows the
                            // no_track text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Update the track highlight
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the seek bar's maximum, which
                        // updateSeekBar sets from the track duration.
                        int position = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get the text
                    String text = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; with the service stopped and the
                    // title not already no_track, the text is blanked, matching the Stopped
                    // handler.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a missing message leaves the
                    // title as it was.
                    String msg = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }

    }

    // Updates the cache state of every playlist item in the background
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * doInBackground dereferences this without a null check, so it has to be assigned before
         * execute; fields of the activity are read from the background thread.
         */
        Audio242046 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a cache service there is nothing to reconcile, and the task
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = AudioPreferences.isCacheEnabled();
                boolean autoDownload = AudioPreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another list is playing, currentItem is a placeholder, and
                    // isCurrentTrack is only acted on together with isCurrent.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A track flagged downloaded loses the flag when caching is off or
                                // its cached file is gone; for example, with cacheEnabled false
                                // the flag is cleared even though the file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, queued tracks are requested here, but
                                // only cacheable ones that are not live streams.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    activity.cacheService.putItem(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its real state written: STREAMING
                            // or PLAYING while playing, depending on isStreaming, or PAUSED while
                            // paused.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putItem(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded flags are reconciled, since no
                    // playback state is known.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                activity.cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a state actually changed and the task was not
            // cancelled, for example by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run toggles the current-time text between visible and hidden; startBlinking and
     * stopBlinking start and stop the scheduler that repeats it.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }

    });

    // Set up a Runnable for updating the progress bar
    private Runnable progressUpdater = new Runnable() {

        // Shows the service's position as progress and time text; a position of -1 shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater posts itself again one second later only while the service is
                    // playing, so the loop ends on its own after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds share text for one track. Example: title "A", artist "B", no album, year "C" gives "A
     * (B, C)"; a shareable URI is appended after a space, and the result is wrapped in the
     * listening_to string. Without a title the URI alone is used, and with neither an empty string
     * comes back.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent, so the TRACK_INDEX
                    // extra refers to this list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local cursor moves and the highlight is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // the playlist's field.
                ShuffleMode mode = getSavedShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio242046_activity_title);

        // The controls bar is inflated into the stub; setInflatedId(-1) lets the inflated view
        // keep the id from its own layout, which the later findViewById calls rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Connect event handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // The list view is expected in the layout; it is dereferenced here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset label resource.
        if (labelResId == -1) {
            labelResId = AnalyticsHelper.getLabelResId(this);
        }

        // loading turns true when a metadata fetch was in progress before recreation, which later
        // forces a fresh playlist load.
        boolean loading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                loading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text straight away keeps the controls bar from showing blank
            // until the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a first launch may autoplay; a recreated activity leaves playback to the service.
        needsInitialExpand = savedInstanceState == null;

        // Initialize the playlist
        if (!Audio242046_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager; others are built here directly from four
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio242046_track_types, R.array.Audio242046_track_files);

            if (playlistExpandable) {
                // Maximum age for the saved list: 0 when a metadata fetch or info dialog is being
                // restored, otherwise 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long age = loading || showingTrackInfo ? 0L : 86400000L;

                // Set flag to show Refresh menu item
                refreshNeeded = true;
                loadPlaylist(age);
            } else {
                // The id and source identify this list, so isSameAs can match it with the copy the
                // service holds.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio242046/playlist_721988_647135_242046";
                PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio242046_track_files,
                        R.array.Audio242046_track_titles,
                        R.array.Audio242046_track_descriptions,
                        R.array.Audio242046_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no second load starts; on a fresh create the
            // expandability flags are recomputed, while a recreated activity keeps the restored
            // ones, and its result arrives later by broadcast.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio242046_track_types, R.array.Audio242046_track_files);
            }
            if (Audio242046_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the accent is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A metadata fetch still running is cancelled, and the service reference is dropped;
        // unbinding already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; serviceBindRequested covers the gap until
        // onServiceConnected runs, and BIND_AUTO_CREATE creates the service when it is not
        // running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, pairing with onStop, which
        // unregisters it and nulls the field again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls on each start, since the service may have moved on while the
        // screen was hidden.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable list, an EXPANDED status expands it again and a SAVED
        // status reloads the file with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio242046_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being handed across a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a fetch is in progress; its presence on restore
        // tells onCreate a fetch was interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // lastBadStreamUri is saved even when it is null, and the restore in onCreate reads it back
        // as null.
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value saved below is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, player state and current track before the screen
        // goes away.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Save the expanded list of tracks
            if (!Audio242046_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The cache reconciliation task is cancelled so it does not run on after the screen stops.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinds both a finished binding and one still pending, then clears both flags so onStart
        // binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up lazily, so nulling them makes the next use find them again
        // after restart.
        trackTitleView = null;
        seekBar = null;

        // Any refresh animation is ended when the screen stops; a load still running can start it
        // again later.
        collapseRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its icon; with sharing off
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without an expandable list the refresh item is removed; with one, a refresh animation
        // requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // This screen reports that no current track can be jumped to.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // base class.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text plus the current track's
            // shareable URI; without a service track it comes from the local current item; if
            // still empty, the screen's label is used.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                text = buildTrackDescription(current);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, labelResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat sub-items follow the saved preferences each time the menu
        // is about to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getSavedShuffleMode();
                item = sub.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each menu item carries the track index as its item id and the action as its group id;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENUID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, and hasTelephony also counts a missing
            // TelephonyManager as telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENUID_TRACK_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENUID_TRACK_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENUID_TRACK_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUID_TRACK_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        // Item id -1 is not a track entry and goes straight to the base class.
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENUID_TRACK_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound first needs permission to write system settings; once
                        // that is granted, the storage permission step follows in
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                        }
                    }
                    break;

                case MENUID_TRACK_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENUID_TRACK_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, index);
                        }
                    }
                    break;

                case MENUID_TRACK_SHARE:
                    if (shareEnabled) {
                        String text;
                        Intent intent = null;
                        // Sharing a single row uses the same text builder as the toolbar share,
                        // falling back to the screen's label when the track gives no text.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                text = buildTrackDescription(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENUID_TRACK_INFO:
                    // Opening the progress dialog is enough, because onPrepareDialog for
                    // IDD_METADATA starts the fetch for pendingTrackItem.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            boolean isStream = track.type.isLiveStream();
                            if (!isStream) {
                                pendingTrackItem = track;
                                showDialog(IDD_METADATA);
                            } else {
                                pendingTrackItem = track;
                                showDialog(IDD_METADATA);
                            }
                        }
                    }
                    break;

                // Queue and download differ only in the last requestDownload flag and the AUTOPLAY
                // extra, true here and false there; live streams and non-cacheable tracks are
                // skipped.
                case MENUID_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(track.uri, false, true);
                                } else {
                                    // Without a bound cache service, the request goes to
                                    // AudioCacheService as an intent, built with the application
                                    // context.
                                    Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case MENUID_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(track.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENUID_CACHE_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case MENUID_CACHE_PLAY:
                    // Both play entries start the chosen row through playTrackAtIndex.
                    playTrackAtIndex(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENUID_CACHE_PLAY_STREAM:
                    playTrackAtIndex(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENUID_CACHE_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this list and the row is
                        // its current track.
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENUID_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENUID_CACHE_RESET:
                    if (audioService != null && playlist != null) {
                        // The saved position for the track's URI is reset to 0 in the cache; only
                        // when the service is on this very track is playback also sought to 0.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        boolean update = false;
                        if (playing && playlist.isCurrentIndex(index)) {
                            // Reset time for this activity and the cache service
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getTrackUri(index), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getTrackUri(index), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENUID_CACHE_DELETE:
                    // The cached file is deleted through the bound service when there is one,
                    // otherwise by intent.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class's answer directly without marking the
                    // item handled here.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /*--------------------------------------*\
	|	PlaylistItemListener					|
	\*--------------------------------------*/

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other row starts playing at once.
        if (position >= 0) {
            playTrackAtIndex(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /*--------------------------------------*\
	|	Theming								|
	\*--------------------------------------*/

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 means no swatch title colour, leaving the bar as it was; the body colour becomes the
        // new accent, with -1 again falling back to the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    private void applyThemeColors(int newAccentColor) {
        // Example: newAccentColor -1 takes the text colour of the toolbar theme, while any other
        // value is used as is.
        if (newAccentColor == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, res));
            }
        } else {
            accentColor = newAccentColor;
        }

        // Will be used for indicators
        inactiveColor = accentColor;
        // The inactive colour is derived from the accent inside the toolbar theme; when the theme
        // cannot be resolved, it stays equal to the accent.
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, res), accentColor);
        }

        View v = findViewById(R.id.play);
        if (v != null) {
            ((ImageView) v).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            ((ImageView) v).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.track_title);
        if (v != null) {
            ((TextView) v).setTextColor(accentColor);
        }
        v = findViewById(R.id.time_current);
        if (v != null) {
            ((TextView) v).setTextColor(accentColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            ((ImageView) v).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            ((ImageView) v).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive colour; the update methods repaint them in the
        // accent colour when their mode is on.
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            ((ImageView) v).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            ((ImageView) v).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.time_total);
        if (v != null) {
            ((TextView) v).setTextColor(accentColor);
        }
    }

    /*--------------------------------------*\
	|	AndromoActivity							|
	\*--------------------------------------*/

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.canReachParent(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio242046_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*--------------------------------------*\
	|	Misc								|
	\*--------------------------------------*/

    private static String getAnalyticsEventName() {
        // Yields "audio_event": the lower-cased "Audio" joined to "event" with an underscore.
        String label = "Audio";
        label = label.toLowerCase() + '_' + "event";
        return label;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException.
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission resumes the stored
        // request at the storage step; a refusal clears the pending values.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted request sets the pending track with the matching sound type; in every branch
        // the pending values are cleared afterwards.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case IDD_TRACK_INFO:
                // Track info is built from an inflated view held in trackInfoView; OK and cancel
                // both clear showingTrackInfo, which onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case IDD_METADATA:
                // Cancelling the progress dialog cancels a running fetch, drops the pending track
                // and removes the dialog so it is built fresh the next time.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(IDD_METADATA);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == IDD_TRACK_INFO) {
            // Each optional section, artist, album, year, status and description, is shown with
            // its heading and line only when its text is non-empty, and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be limited by the not yet measured content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == IDD_METADATA) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Three fetch paths: live streams use FetchSource unless the URI equals
                // lastBadStreamUri, non-asset files use FileTrackInfoTask, and assets use
                // MetadataTask on an opened descriptor.
                if (item.type.isLiveStream()) {
                    // A stream URL equal to lastBadStreamUri is not fetched again; its info is
                    // shown from an empty result.
                    if (!isNotLastBadStream(item.uri)) {
                        showTrackInfo(item, LoadedResult.empty());
                    } else {
                        pendingTrackItem = item;
                        FetchSource.FetchListener callback = new Audio242046FetchListener(this, item);
                        FetchSource task = new FetchSource(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }

                } else {

                    pendingTrackItem = item;
                    MetadataCallback callback = new Audio242046MetadataCallback(this, item);
                    if (!item.isAsset()) {
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // Assets are opened under the playlist folder when it has one; for
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the item's own title and description
                            // are shown instead. It is posted so it runs after the dialog is prepared.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio242046FallbackRunnable(this, item));
                            }
                        }
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch, and an error runnable is
                // posted to run once the dialog is prepared.
                if (handler != null) {
                    handler.post(new Audio242046ErrorRunnable(this));
                }
            }
        }
    }

    /*--------------------------------------*\
	|	Track Info							|
	\*--------------------------------------*/

    void showTrackInfo(final AudioItem item, final LoadedResult info) {
        // The task and pending track are cleared right away, while the dialog work is posted to
        // the handler's thread.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(IDD_METADATA);
                    // The empty LoadedResult is compared by identity and treated as no data: the
                    // title alone is shown and the status section is left empty, which hides it.
                    if (info != null && info != LoadedResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A song title reported by the stream is added under the item's title,
                        // separated by two line separators.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero as offline, followed by
                        // listener counts and bitrate, one per line.
                        String shoutcastStatus = info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = shoutcastStatus + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(IDD_TRACK_INFO);

                    isNotLastBadStream(item.uri);
                }

            });
        }
    }

    private boolean isNotLastBadStream(String uri) {
        // True only for a non-null URI that differs from lastBadStreamUri; for example, null gives
        // false, and so does a URI equal to the last bad one.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /*--------------------------------------*\
	|	Utils								|
	\*--------------------------------------*/

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony; otherwise a phone type
        // other than PHONE_TYPE_NONE is required.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M no permission is needed to write settings, so the result is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isCachedFilePresent(String url) {
        // The cache service maps a URL to a local path, and the file at that path must exist; an
        // empty or null URL gives false.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        // onRequestPermissionsResult and onActivityResult pass it back as the index.
        pendingTrackIndex = trackIndex;
        // Without the storage permission, either a rationale dialog appears first or the
        // permission is requested at once; with it, the sound is set straight away and the pending
        // values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog callback runs later, so it reads the stored
                                        // pendingRequestCode rather than the requestCode argument.
                                        ActivityCompat.requestPermissions(Audio242046.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that grants this package permission to
                                // write settings; onActivityResult continues the request when the
                                // user returns.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.ValvaTro.Mp3.Rohman.YaRohman.Full"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackAsSound(int index, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // Guards run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // no ringtone without telephony; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type; its result broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void startRefreshAnimation() {
        // Until the menu item exists, the request is remembered in progressWhenReady and
        // onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also stops a request still waiting for the menu from starting the
        // animation later.
        progressWhenReady = false;
    }

    /**
     * Called by the track-info helpers before IDD_TRACK_INFO shows: new info opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: the play and pause buttons follow the service again.
     */
    void updatePlayPauseButtons() {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument;
        // cancelling by back or outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once; later lists are swapped into it so the view keeps its
            // adapter.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio242046);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaylistState, or row 0 when nothing was
                // saved.
                int index = prefs.getInt("listIndex", 0);

                // Scroll to the correct place
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Same autoplay rule as onServiceConnected; example: a stopped service starts track 0,
            // while one paused on this same list does not.
            if (needsInitialExpand && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAtIndex(0);
                }
                needsInitialExpand = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service already holds this screen's list object, no index needs
                // carrying over; a service on an unrelated list is left untouched.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The new list keeps the service's track: its current index is reused when it
                    // still points at the playing item; otherwise the playing item is looked up in
                    // the new list, first by item and then by URI.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        // See if the current item is in the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before the service takes it.
                newPlaylist.playerState = audioService.getState();
            }

            // Update the service
            audioService.setPlaylist(newPlaylist);
            // Every place that hands a playlist to the service also resets retryCount to 0.
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on keeps the drawable and only switches to the accent colour; off or unknown
            // modes restore the plain icon in the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Single-track repeat uses its own icon; repeat-all uses the plain icon in the
                // accent colour; off is the plain icon in the inactive colour.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file with the given maximum age; the outcome
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.LOAD", null, this, Audio242046_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio242046_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio242046_PlaylistManager.class);
        // A list built from id, source, modes and activity class is stored in the manager before
        // the intent goes out; the intent carries the four resource arrays and asks for a save
        // after expanding.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio242046/playlist_721988_647135_242046";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio242046_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio242046_track_files);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio242046_track_titles);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio242046_track_descriptions);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio242046_track_types);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio242046_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation starts now and is ended by collapseRefreshAction on
        // PLAYLIST_EXPANDED, an expand error or onStop.
        startRefreshAnimation();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into its shutdown.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list to save is handed to the manager statically, and the intent only names the
        // file.
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio242046.PlaylistManager.action.SAVE", null, this, Audio242046_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio242046_playlist.json");
        Audio242046_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The preference defaults to OFF; valueOf either returns a constant or throws on an
            // unknown stored name, so the fallback chain below is reached only when
            // getSharedPreferences returns null.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The preference defaults to SEQUENTIAL and is parsed the same way as the repeat mode,
            // with the same fallbacks.
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Blink the current time while paused
    private void startBlinking() {
        // Starting the blink is requested whenever the service pauses this list.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time text is forced visible after stopping, so it is not left hidden mid-blink;
        // nothing happens while the view has not been found yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this list; otherwise it is disabled
            // and the buttons are not touched.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit as getCurrentPosition.
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // A playing service starts the once-a-second updater; a paused one leaves the
                    // position still.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; a user drag seeks the service only while it
                // still holds this list, and the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isCurrent = isCurrentPlaylistPlaying();
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this list; example: with the service playing another list, the
        // play button shows and pause hides. Exactly one of the two is visible after each call.
        boolean isCurrent = isCurrentPlaylistPlaying();
        isPlaying = isPlaying && isCurrent;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved with the instance state even
        // when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up on first use and reused afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The blinker hides and shows this same view, so the reference is shared with
        // stopBlinking.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is reused, so rapid taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles the local list; the service's list is reshuffled only when
        // its order differs from the local one, so a list shared by both is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE, which getSavedShuffleMode and the indicators
        // read back.
        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastText) {
        // Repeat goes to the service, the local list, the indicator and the REPEAT_MODE
        // preference, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void playTrackAtIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track comes from the adapter at the same index; nothing plays without both an item
        // and a connected service.
        AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Update the service
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service connection is gone, the play intent itself is used to bind again;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True means the service holds a list isSameAs this one, whether it is playing, paused or
        // stopped; it is false while either side is null.
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

}
