/*
 * Shows a list of audio tracks in a RecyclerView above a panel of playback controls, and drives
 * playback by sending intents to AudioService and calling the bound instance directly. The
 * playlist is either built at once from resource arrays or, when those arrays make it expandable,
 * loaded, expanded and saved by the Audio243109_PlaylistManager service, which answers with
 * broadcasts that PlaylistManagerReceiver applies. onStart binds AudioService and registers three
 * receivers, onStop undoes both, and onServiceConnected reconciles the activity's playlist with
 * the one the service holds. A context menu on each row sets a track as ringtone, notification or
 * alarm sound after the needed permissions, shares it or shows a track-info dialog. Shuffle and
 * repeat choices live in shared preferences, and the seek bar is kept current by a runnable that
 * reposts itself every second while the service plays.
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

import java.io.File;
import java.io.IOException;

// Tag: Activity

// =============================
//     Activity declaration
// =============================

public class Audio243109 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.TrackContextMenuListener
{
    // =============================
    //     Member variables
    // =============================

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Resource id of the label used for analytics and for the "listening to" share fallback; -1
     * means not looked up yet, and onCreate fills it from AnalyticsHelper once.
     */
    int labelResId = -1;

    /**
     * Created in onCreate and read without null checks by most handlers that refresh rows, so
     * those handlers depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone kind waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. The same number is the request code given to requestPermissions, so
     * onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting on a permission, -1 for none; kept in a field because
     * the permission callbacks receive only a request code and not the track.
     */
    private int pendingIndex = -1;
    /**
     * The list the rows show; onServiceConnected may replace it with the service's own instance of
     * the same list, after which the activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt uses
     * it to decide whether it must bind before playing.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Null until the first connection and again after onDestroy; almost every use checks for null
     * first because intents can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a quick run of messages replaces the text on screen
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; it survives recreation through the instance state, and the
     * receiver compares it against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Inflated once in onCreateDialog(2) and refilled from the trackInfo fields each time
     * onPrepareDialog runs for that dialog.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel listeners
     * clear it, and onSaveInstanceState stores it so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info description, saved while the dialog shows and restored by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and saved in the
     * instance state; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for dialog 3; it is saved as a Parcelable, so after
     * recreation a non-null value means the fetch must be started again.
     */
    AudioItem pendingTrack;
    /**
     * Task fetching track details; cancelling the progress dialog or destroying the activity
     * cancels it and clears this field.
     */
    TrackInfoTask metadataTask;
    /**
     * Live-stream url for which no network fetch is made: when a stream's url equals it,
     * onPrepareDialog shows the item's own data at once. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadStreamUri;
    /**
     * Tint for the main controls and text; applyThemeColors in onCreate replaces this initial
     * value before any indicator is drawn.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat icons, derived from themeColor in applyThemeColors.
     */
    private int accentColor = -536870913;
    /**
     * Background color of the control panel, taken from onToolbarSwatchReady when it reports a
     * color other than -1.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it decides between the load/expand path and the build-from-resources path, and onStop and
     * onRestart only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state; the first place that sees both a playlist and a
     * connected service may start track 0 and then clears it.
     */
    private boolean refreshOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item whose action view serves as a progress indicator; null before the
     * options menu exists or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh item stays in the options menu; it is only set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Bound cache service; every cache action checks it and, when null, falls back to starting
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStore cacheStore;
    /**
     * Feature switches that decide which context-menu entries are offered and whether the matching
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the time blink; blinkTimer flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; used to defer
     * dialog work until onPrepareDialog has returned or to move task results onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Background cache-reconciling task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // =============================
    //     Internal classes
    // =============================

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; doInBackground dereferences it
         * without a check, so it must be assigned before execute.
         */
        Audio243109 activity;

        /**
         * Runs off the UI thread and walks the playlist once, bringing each cached record in line
         * with the file system and with what the service is playing. It returns Boolean true when
         * any record was written, which tells onPostExecute to redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task reports no change.
            if ((activity.playlist != null) &&
                (activity.cacheService != null))
            {
                // Both preferences are read once, so the whole pass works with one consistent
                // setting even if they change while it runs.
                boolean cacheable = AudioPreferences.isCacheEnabled();
                boolean autoDownload = AudioPreferences.isAutoDownloadEnabled();
                boolean isPlaylistPlaying;
                boolean matchingTrack;
                int nItems;
                if (activity.audioService != null)
                {
                    String url;
                    CacheItem cacheData;
                    CacheItem.CacheItemState itemState;
                    // The current item only counts when the service is playing this very playlist;
                    // otherwise AudioItem.empty() is used as currTrack, so the matching test for
                    // each row compares against it rather than against a track of another list.
                    isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    nItems = activity.playlist.size();
                    cacheChanged = false;
                    // isCancelled is checked on every step, so the cancel(true) from onStop ends a
                    // long pass at the next item.
                    for (int i = 0; (i < nItems) && (! isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            matchingTrack = item.isSameTrack(currTrack);
                            if (activity.cacheService.contains(url))
                            {
                                cacheData = activity.cacheService.getItem(url);
                                // A record marked downloaded is reset when caching is off or the
                                // file it points to is gone; for example, with caching on and the
                                // file deleted from storage, isCachedFileAvailable returns false
                                // and the flag is cleared.
                                if (cacheData.downloaded &&
                                    (! (cacheable && activity.isCachedFileAvailable(url))))
                                {
                                    activity.cacheService.putBoolean(url, false);
                                    cacheChanged = true;
                                }
                                itemState = cacheData.state;
                                // Queued items are fetched only with auto-download on, and only
                                // when cacheable and not a live stream, because a live stream has
                                // no finite file to store.
                                if (autoDownload &&
                                        (itemState == CacheItem.CacheItemState.QUEUED))
                                {
                                    if (item.isCacheable() && (! item.type.isLiveStream()))
                                    {
                                        activity.cacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                }
                                else if (((itemState == CacheItem.CacheItemState.PLAYING) ||
                                          (itemState == CacheItem.CacheItemState.STREAMING)) &&
                                          ((!isPlaylistPlaying) || (!matchingTrack)))
                                {
                                    activity.cacheService.putItem(
                                            url, CacheItem.CacheItemState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // After the reset above, the current track's record is overwritten
                            // with the live state: STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and left alone when stopped.
                            if (isPlaylistPlaying && matchingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.putItem(
                                                url, CacheItem.CacheItemState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.putItem(
                                                url, CacheItem.CacheItemState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.putItem(
                                            url, CacheItem.CacheItemState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service only the downloaded flags can be checked, since no
                    // track is current.
                    String url;
                    nItems = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; (i < nItems) && (! isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            if (activity.cacheService.contains(url) &&
                                activity.cacheService.getItem(url).downloaded &&
                                (! (cacheable && activity.isCachedFileAvailable(url))))
                            {
                                activity.cacheService.putBoolean(url, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                cacheChanged = false;
            }
            // Boxed because AsyncTask is used without type parameters and hands the result to
            // onPostExecute as an Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; rows are only redrawn when the pass completed, changed
            // something and the list view exists.
            Boolean cacheChanged = (Boolean) result;
            if ((! isCancelled()) && (cacheChanged) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }  // end of CacheSyncTask

    /**
     * Applies AudioService broadcasts to the control panel. Every action is ignored unless the
     * service is playing this activity's playlist, so broadcasts about another list leave this
     * screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();

            // isPlaylistPlaying is false while audioService is null, so broadcasts that arrive
            // before the bind completes are dropped.
            if (isPlaylistPlaying())
            {
                if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATE");
                    intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or not a PlaybackState name is not the
                    // service's broadcast; it is ignored.
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        return;
                    }
                    switch (state)
                    {
                        // Preparing shows the pause button at once and resets position to zero
                        // before the service reports any progress; the blink is stopped and the
                        // time forced visible because a paused blink may have left it hidden.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // seekBar is looked up again because onStop sets it to null; the title is
                        // blanked unless it already shows the no_track text, so a now-playing line
                        // does not linger after a stop.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) &&
                                (! statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar reads duration and position from the service and restarts
                        // the one-second progressUpdater loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // A pause makes the current time flash until the next Preparing, Stopped
                        // or Playing state stops the timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so each row's play indicator follows
                    // the service; recyclerView is the one set up in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position shares units with the seek bar's maximum, which
                        // updateSeekBar takes from getDuration, and the same value feeds the time
                        // label.
                        int newPos = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormat.format(newPos));
                    }
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text that arrives while the
                    // service is stopped and the title was already blanked is turned into an empty
                    // string, so the stopped screen does not show a stale track name again.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (! statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing for now
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR".equals(action))
                {
                    // Display error received from media service
                    String errorMessage =
                            intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE");
                    // Errors replace the title line and are otherwise not acted on; a missing
                    // message leaves the title as it is.
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }  // end of class AudioServiceReceiver

    /**
     * Its onReceive takes no action for any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }  // end of class AudioCacheServiceReceiver

    /**
     * Registered in onStart for the two SetRingtoneService results; both actions are recognised
     * and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing for now
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing for now
            }
        }
    }  // end of SetRingtoneReceiver

    /**
     * Applies results from Audio243109_PlaylistManager: a loaded or expanded list replaces the
     * shown one and is passed on to the service, a missing saved list triggers an expansion, and
     * an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist;
                // Decided before playlist is replaced: the service is updated only if it holds no
                // list or holds this activity's old list, so a service busy with another playlist
                // is left alone.
                boolean updateService =
                        ((audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // The modes come from preferences and are copied onto the new list, so a list read
                // from file takes the user's current shuffle and repeat choice rather than
                // whatever it was saved with.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio243109_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the playing track's index over to the new
                    // instance before the rows are rebuilt, so the highlighted row stays on the
                    // track being heard.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager now that the current modes
                    // are applied to it.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused service was not sending blink-triggering broadcasts during the
                    // reload, so the blink is restarted here when this list is the paused one.
                    if ((audioService != null) && (isPlaylistPlaying()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list: the playlist is built afresh from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except for the save, which the expand request
                // already asked the manager to do after expanding.
                Playlist newPlaylist;
                boolean updateService =
                        ((audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio243109_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager returned no list, so the spinner started by
                // expandPlaylist always stops once this broadcast arrives.
                collapseRefreshAction();
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing for now
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING triggers an action, which is
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }  // end of class PlaylistManagerReceiver

    // =============================
    //     Activity framework
    // =============================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the system settings screen opened by requestWriteSettingsPermission; its
        // result code is not used, and canWriteSettings is asked directly whether the grant now
        // exists.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // WRITE_SETTINGS has been granted, continue with the pending request
                if ((pendingType != -1) && (pendingIndex != -1))
                {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                // Permission denied, return back to user
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The superclass sees every result, including request 50, after this method has acted.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything below looks up views, so the superclass must have set the content layout by
        // this point.
        super.onCreate(savedInstanceState);

        View view = null;
        ViewStub stub;
        setToolbarTitle(R.string.Audio243109_activity_title);
        // The stub becomes the music control panel; with an inflated id of View.NO_ID the inflated
        // root keeps the id from the music_controls layout, which onToolbarSwatchReady looks up
        // later.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
        // Each control is wired to onClick only if the layout has it, so a layout without, say, a
        // shuffle button still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Fixed size tells the RecyclerView that item changes do not alter its own size, so
        // adapter refreshes skip a full relayout of the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) labelResId = AnalyticsHelper.getLabelResId(this);

        boolean trackInfoPending = false;
        // Restores dialog, title and refresh-spinner state saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info dialog that was showing or still fetching counts as pending; it later
            // makes loadPlaylist use a maximum age of zero.
            trackInfoPending = showingTrackInfo;
            if (pendingTrack != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may start playback by itself; a recreation after
        // rotation must not restart the track.
        refreshOnStart = (savedInstanceState == null);

        // When the manager is already loading or expanding (for example after a rotation), no
        // second request is sent; its broadcast will deliver the list. On a fresh launch the
        // expandable flags must still be computed.
        if (Audio243109_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio243109_track_types,
                                          R.array.Audio243109_track_files);
            }
            // Restarts the spinner for an expansion still running; if the menu does not exist yet,
            // showRefreshItem defers it through progressRunning.
            if (Audio243109_PlaylistManager.isExpanding(this)) showRefreshItem();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio243109_track_types, R.array.Audio243109_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the normal maximum age of the saved list; zero is
                // passed instead when a track-info dialog is being restored.
                loadPlaylist((! showingTrackInfo) && (! trackInfoPending) ?
                                     86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built at once from four parallel resource arrays, under
                // the same id string that expandPlaylist gives its seed list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio243109/playlist_721988_647135_243109";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.fromResources(this,
                      R.array.Audio243109_track_files,
                      R.array.Audio243109_track_titles,
                      R.array.Audio243109_track_descriptions,
                      R.array.Audio243109_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences so the new list matches the indicators and menu
                // checks.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the text color from the toolbar theme attribute rather
        // than from a toolbar swatch.
        applyThemeColors(-1);
    }

    /**
     * Handles the control panel buttons. Play, pause and stop go through the service with intents
     * so its broadcasts update the screen; previous and next move the service if it plays this
     * list, and otherwise only move the highlighted row.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        Playlist.RepeatMode repeatMode;
        int viewId = view.getId();
        Intent intent;
        // The playlist is handed to the service first so the TRACK_INDEX in the intent refers to
        // this list; without a playlist the index defaults to 0.
        if ((viewId == R.id.play))
        {
            // Just tell the service so it can tell us back
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is busy with this list it chooses the previous track; otherwise
            // only the local current index moves and rows are redrawn, with no playback started.
            if (isPlaylistPlaying())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as shuffled and
            // turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the row position, as onCreateTrackContextMenu adds it, and the group id
     * picks the action. An id of -1 is not a track row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // The three sound kinds first need WRITE_SETTINGS and then storage permission; each
            // kind passes its group number (1, 2 or 3) on as pendingType and request code.
            case 1:
                // Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, trackIndex);
                    else requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackIndex);
                    else requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackIndex);
                    else requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            // Shares a text description of the row through the system chooser for ACTION_SEND; a
            // track with no title and no uri falls back to "listening to" plus this activity's
            // label.
            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) shareText =
                                    getString(R.string.listening_to,
                                              AnalyticsHelper.getLabel(this, labelResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if (intent != null) startActivity(intent);
                }
                break;
            // Remembers the row and opens the progress dialog; onPrepareDialog(3) then starts the
            // fetch for pendingTrack.
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track into the cache with autoplay on; through the bound cache service
            // if present, otherwise by starting AudioCacheService with a DOWNLOAD intent carrying
            // the uri and the autoplay flag.
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if ((selectedItem != null) &&
                        ((selectedItem.isCacheable() && (! selectedItem.type.isLiveStream()))))
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(
                                    selectedItem.uri, false, true);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI",
                                    selectedItem.uri);
                            serviceIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the previous case but without autoplay, so the file is only stored.
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if ((selectedItem != null) &&
                        ((selectedItem.isCacheable() && (! selectedItem.type.isLiveStream()))))
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(
                                    selectedItem.uri, false, false);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI",
                                    selectedItem.uri);
                            serviceIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent route for it here.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the service's current track of this same list; for any
            // other row nothing happens.
            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    boolean selIsPlaylist =
                        ((playlist.isSameAs(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(trackIndex)));
                    if (selIsPlaylist)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stops only for the service's current track of this list, with the same test as the
            // pause case.
            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean selIsPlaylist =
                        ((playlist.isSameAs(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(trackIndex)));
                    if (selIsPlaylist)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds to the start: the playing track is also seeked to 0 in the service, and the
            // position stored in the cache for the row's uri is reset to 0 in either case, after
            // which rows are redrawn.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean requestRefresh = false;
                    boolean selIsPlaylist =
                        ((playlist.isSameAs(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(trackIndex)));
                    if (selIsPlaylist)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.putInt(
                                    playlist.getTrackUri(trackIndex), 0);
                        }
                        requestRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.putInt(
                                playlist.getTrackUri(trackIndex), 0);
                        requestRefresh = true;
                    }
                    if (requestRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy of the row's track, through the bound service or by starting
            // AudioCacheService with a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its conditions stopped
        // it from acting.
        return true;
    }

    /**
     * Creates the two dialogs used here: 2 shows track details and 3 is the indeterminate progress
     * shown while they are fetched. Their contents are filled in onPrepareDialog, which runs on
     * every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:  // Track info
                // The view is kept in a field because onPrepareDialog must refill it on each
                // showing and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // opening the dialog again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                // Cancelling this dialog cancels the fetch and removes the dialog, so the next
                // showDialog(3) creates and prepares it afresh; nothing is done when no fetch is
                // running.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only when the playlist can be refreshed, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start progress bar, if this menu is just being created
            if (progressRunning) showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a running track-info fetch and drops the service reference once the activity is
        // gone.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the options menu; items that change nothing without a playlist report themselves
     * unhandled in that case and fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The list scroll position is saved before the rebuild so refreshList can return to
            // it.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text is built in order of preference: what the service is playing, with its
            // uri when shareable; else the playlist's current item through describeTrack; else
            // "listening to" plus the activity label.
            case R.id.share:
                handled = true;
                String currTitle = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text is not worth sharing, so only a real
                    // now-playing text becomes the "listening to" line.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        (! nowPlaying.equals(getString(R.string.no_track))))
                    {
                        currTitle = getString(
                                R.string.listening_to, nowPlaying);
                    }
                    AudioItem chInfo;
                    chInfo = audioService.getCurrentItem();
                    if ((chInfo != null) && (chInfo.hasShareableUri()))
                    {
                        if (currTitle.length() > 0) currTitle += " ";
                        currTitle += chInfo.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    currTitle = describeTrack(playlist.getCurrentItem());
                }
                if (currTitle.length() == 0)
                {
                    currTitle = getString(R.string.listening_to,
                            AnalyticsHelper.getLabel(this, labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currTitle);
                startActivity(shareIntent);
                break;
            default:
                break;
        }
        return handled || (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position and current track whenever the activity leaves the front.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills the two dialogs before each showing. For dialog 2 each detail section is shown only
     * when its text is non-empty; for dialog 3 it starts the fetch that fits the pending track's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        final View view;
        if ((id == 2) && (showingTrackInfo) && (trackInfoView != null))
        {
            view = trackInfoView;
            TextView text;
            boolean hasText;
            text = (TextView) view.findViewById(R.id.title_text);
            if (text != null)
            {
                // A missing title is replaced by the track_has_no_title string so the dialog never
                // opens with an empty first line.
                if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                {
                    text.setText(getString(R.string.track_has_no_title));
                }
                else
                {
                    text.setText(trackInfoTitle);
                }
            }
            // Artist, album, year, stream status and description each use a heading, a divider
            // line and a text view, all shown or all hidden together.
            View heading = view.findViewById(R.id.artist_heading);
            View line = view.findViewById(R.id.artist_line);
            text = (TextView) view.findViewById(R.id.artist_text);
            hasText =
                ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
            if (hasText)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = view.findViewById(R.id.album_heading);
            line = view.findViewById(R.id.album_line);
            text = (TextView) view.findViewById(R.id.album_text);
            hasText = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
            if (hasText)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = view.findViewById(R.id.year_heading);
            line = view.findViewById(R.id.year_line);
            text = (TextView) view.findViewById(R.id.year_text);
            hasText = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
            if (hasText)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = view.findViewById(R.id.shoutcast_heading);
            line = view.findViewById(R.id.shoutcast_line);
            text = (TextView) view.findViewById(R.id.shoutcast_text);
            hasText = ((trackInfoShoutcast != null) &&
                       (trackInfoShoutcast.length() > 0));
            if (hasText)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            heading = view.findViewById(R.id.description_heading);
            line = view.findViewById(R.id.description_line);
            text = (TextView) view.findViewById(R.id.description_text);
            hasText = ((trackInfoDescription != null) &&
                       (trackInfoDescription.length() > 0));
            if (hasText)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted because the new text is not laid out yet; scrolling at
                    // once would find no scroll range and stay at the top.
                    final ScrollView scroll =
                        (ScrollView) view.findViewById(R.id.scrollview);
                    // Restore scroll position after setting text
                    if (scroll != null)
                    {
                        scroll.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // Without a pending track nothing can be fetched, and the else branch posts the error
            // runnable instead.
            final AudioItem chInfo = pendingTrack;
            if (chInfo != null)
            {
                // Live streams use FetchSource unless the url equals lastBadStreamUri; then the
                // dialog shows the item's own data at once.
                if (chInfo.type.isLiveStream())
                {
                    String url;
                    url = chInfo.uri;
                    if (! isNotLastBadStream(url))
                    {
                        showTrackInfo(chInfo, LoadedResult.empty());
                    }
                    else
                    {
                        pendingTrack = chInfo;
                        FetchSource task = new FetchSource(
                                new Audio243109FetchListener(this, chInfo));
                        metadataTask = task;
                        task.execute(new String[] { url });
                    }
                }
                else
                {
                    // Local tracks are read with a metadata task: assets through an
                    // AssetFileDescriptor, anything else by its uri string; both report to the
                    // same callback object.
                    pendingTrack = chInfo;
                    MetadataCallback callback = new Audio243109MetadataCallback(this, chInfo);
                    if (chInfo.isAsset())
                    {
                        String filename;
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        try
                        {
                            filename = chInfo.uri;
                            // Asset names are relative to the playlist folder when one is set; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3".
                            if ((playlist.folder != null) &&
                                (! "".equals(playlist.folder)))
                            {
                                filename = playlist.folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filename) });
                        }
                        catch (IOException e)
                        {
                            // The task reference is cleared before the fallback so a cancel of the
                            // progress dialog does not cancel a task that never ran.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                // On a failed open, the fallback is posted, not run, so it runs
                                // after onPrepareDialog has returned.
                                handler.post(new Audio243109FallbackRunnable(this, chInfo));
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { chInfo.uri });
                    }
                }
            }
            else
            {
                // Posted rather than run directly so it runs after the dialog framework has
                // finished preparing dialog 3.
                if (handler != null)
                {
                    handler.post(new Audio243109ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int resId;

        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                shuffleMode = getShuffleMode();
                resId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                 R.id.shuffle_mode_off :
                                    R.id.shuffle_mode_on);
                item = submenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind from requestStoragePermission, and the track comes from
     * pendingIndex; for example a grant for code 2 with pendingIndex 5 sets track 5 as the
     * notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:  // Ringtone
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:  // Notification sound
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:  // Alarm sound
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setRingtone(pendingIndex,
                                    RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // No longer pending if a request happened to be pending
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Back from the background, an expandable list is refreshed from the manager's state:
        // EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour maximum age,
        // and other states leave the list alone.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio243109_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Saves what onCreate reads back; the scroll position is only taken from the live view
        // while the track-info dialog shows, otherwise the restore gets the default 0.
        super.onSaveInstanceState(savedInstanceState);

        View scrollView;
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Save scroll position if dialog is currently showing
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the service and registers the receivers each time the activity becomes visible;
        // onStop undoes all of it, so broadcasts are only handled while visible.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action intent; BIND_AUTO_CREATE creates the service if it is not
        // running, and the result arrives in serviceConnection.
        if ((! serviceBound) && (! serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is null after onStop, so these blocks register once per visible period and
        // never twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Brings the seek bar and buttons up to date right away if the service is already
        // connected from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding it, then
        // cancels the cache task, unbinds, unregisters the receivers and forgets the title and
        // seek bar views.
        super.onStop();

        if (playlistExpandable)
        {
            if (! Audio243109_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only a request was made releases a binding whose connection callback
        // has not arrived yet.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next setTrackTitle and updateSeekBar look them up again;
        // a null trackTitleView also lets updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * A toolbar color of -1 means none was found; the panel background then stays as it was, but
     * the text color is still passed on to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            Audio243109.this.toolbarColor = toolbarColor;
            LinearLayout panel =
                (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) panel.setBackgroundColor(Audio243109.this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // =====================================
    //     UI event handlers
    // =====================================

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu; every entry uses the row position as its item id, and its group
     * number matches a case in onContextItemSelected. An invalid position produces an empty menu
     * with no header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;

        boolean validIndex = playlist.isValidIndex(position);
        AudioItem item = null;
        if (validIndex)
        {
            item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                // Ringtone, only offered on devices with telephony
                if (hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio243109_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * Returns "audio_event"; the callers above discard the value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // =====================================
    //     Local helper routines
    // =====================================

    private void requestStoragePermission(int which, int trackIndex)
    {
        // Records the pending request, then either applies it at once if storage permission is
        // held, or asks for it, with an explanation dialog first when the system says one should
        // be shown. pendingType doubles as the request code, so it must be set before any request
        // is sent.
        pendingType = which;
        pendingIndex = trackIndex;

        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission))
            {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, new DialogInterface.OnClickListener()
                {
                    // Clears the pending fields if the user declines
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio243109.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission denied, return back to user
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Clears the pending fields if the user cancels
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        which);
            }
        }
        else
        {
            // With the permission already granted the sound is set at once and the pending fields
            // are cleared, since no callback will follow.
            switch (which)
            {
                case 1:  // Ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // Notification sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm sound
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS in the system settings screen for this package; the
     * answer comes back through onActivityResult with request code 50, which then continues with
     * the storage permission.
     */
    private void requestWriteSettingsPermission(int which, int trackIndex)
    {
        pendingType = which;
        pendingIndex = trackIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ValvaTro.Mp3.Rohman.YaRohman.Full"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Permission denied, return back to user
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device has telephony; only then
     * does it start SetRingtoneService with the item, the playlist folder and the sound kind.
     */
    private void setRingtone(int index, int type)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // This is a live-streaming station, it cannot be set as a ringtone.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((! hasTelephony()) &&
                             (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for the three RingtoneManager kinds used here and throws for any
     * other value.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        else hasPermission = true;
        return hasPermission;
    }

    /**
     * When no TelephonyManager is available the device counts as having telephony, so the ringtone
     * entry stays in the menu.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telMan == null) ||
                (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sequential mode draws the shuffle icon in the inactive accent tint; shuffle keeps the
     * current icon and uses the full theme tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and all-tracks use the plain repeat icon and one-track the repeat-one icon; off is
     * tinted with the inactive accent, the other two with the theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds "listening to" text for a track: the title, then artist, album and year in
     * parentheses joined by commas, then the uri when shareable. For example title "Song", artist
     * "Singer" and album "Record" give "Song (Singer, Record)". Without a title the uri alone is
     * used, and with neither the result is "".
     */
    private String describeTrack(AudioItem selectedItem)
    {
        String itemText = "";
        String uri;
        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                itemText = title;
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    itemText += " (";
                    if (hasArtist)
                    {
                        itemText += artist;
                        if (hasAlbum) { itemText += ", " + album; }
                        if (hasYear) { itemText += ", " + year; }
                    }
                    else if (hasAlbum)
                    {
                        itemText += album;
                        if (hasYear) { itemText += ", " + year; }
                    }
                    else if (hasYear)
                    {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (selectedItem.hasShareableUri()) { itemText += " " + selectedItem.uri; }
            }
            else
            {
                uri = selectedItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    itemText = selectedItem.uri;
                }
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Turns fetched details into the track-info dialog. The fields are reset first, then the
     * dialog work is posted to the handler so it runs on the activity's thread whatever thread
     * delivered the result.
     */
    void showTrackInfo(AudioItem item, LoadedResult result)
    {
        metadataTask = null;
        pendingTrack = null;
        final AudioItem selectedItem = item;
        final LoadedResult info = result;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed so a later
                    // showDialog(3) rebuilds it and starts a new fetch.
                    removeDialog(3);
                    // LoadedResult.empty() is compared by identity, so only that exact object
                    // counts as "no data"; in that case only the item's own title is shown and the
                    // status section stays empty.
                    if ((info == null) || (info == LoadedResult.empty()))
                    {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // With data, the song title goes two line breaks below the track title,
                        // and the status section lists online or offline (status non-zero means
                        // online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        final String EOL = System.getProperty("line.separator");
                        String desc = info.getSongTitle();
                        if (desc.length() > 0)
                            trackInfoTitle = selectedItem.title + EOL + EOL + desc;
                        else trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                        trackInfoShoutcast +=
                                ((info.status != 0) ?
                                         getString(R.string.metadata_status_online) :
                                         getString(R.string.metadata_status_offline));
                        trackInfoShoutcast += EOL;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += EOL;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += EOL;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += EOL;
                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    // These three sections are cleared and so hidden, while the description comes
                    // from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which requires the flag, fills the
                    // dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStream(selectedItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadStreamUri; a null url therefore takes
     * the branch that shows the item's own data without fetching.
     */
    private boolean isNotLastBadStream(String url)
    {
        return ((url != null) && (! url.equals(lastBadStreamUri)));
    }

    /**
     * A url counts as available when the bound cache service maps it to a path that exists as a
     * file; with no service or an empty url it is not.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return ((cacheService != null) && (url != null) && (url.length() > 0) &&
                (new File(cacheService.getString(url)).exists()));
    }

    /**
     * The same click listener serves both buttons and tells them apart by
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; back or an outside tap goes to
     * cancelCallback.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(prompt).
                setPositiveButton(android.R.string.ok, callback).
                setNegativeButton(android.R.string.cancel, callback).
                setOnCancelListener(cancelCallback).
                create().show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // =====================================
    //     Media control
    // =====================================

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, updates the controls and reconciles playlists: an
        // empty service list receives this activity's list, and the same list makes the activity
        // adopt the service's instance so index and state match what plays. Autoplay is turned off
        // in both cases so the handover itself starts nothing.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance means later changes to the current index are
                    // seen by both sides; the adapter is switched to the same object.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Only the first connect after a fresh launch starts track 0, and only on a stopped
                // service or one paused on a different list.
                if (refreshOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    refreshOnStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }

    };  // end of class serviceConnection

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // Selects the cache file this activity's tracks are recorded in as soon as the cache
            // service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("Audio243109_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStore = null;
        }

    };  // end of class cacheConnection

    /**
     * Each tick flips the current-time label between visible and invisible; it starts when
     * playback pauses, and whoever stops it sets the label visible again because the last tick may
     * have hidden it.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label, then reposts itself after 1000
     * ms only while the service is still playing, so the loop ends on its own at a pause or stop
     * and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int newPos;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    newPos = audioService.getCurrentPosition();
                    if (newPos != -1)
                    {
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormat.format(newPos));
                    }
                    else
                    {
                        seekBar.setProgress(newPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };  // end of class progressUpdater

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * list as this one by isSameAs.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Hands a newly loaded instance of the list to the service while keeping the playing track
     * highlighted. When the service holds a different instance of the same list, the current index
     * is carried over, and when it holds an unrelated list nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null)
            {
                Playlist.checkState();
                if (! currPlaylist.equals(playlist))
                {
                    if (! currPlaylist.isSameAs(newPlaylist)) return;
                    // The service's own index is trusted only if the item there is still the item
                    // being played; otherwise the played item is searched in the new list, first
                    // as an item and then by uri. For example, a track at index 3 that moved to 5
                    // gives indexOf 5 and the new list is set to index 5.
                    int trackNo = currPlaylist.getCurrentIndex();
                    AudioItem currTrackInfo;
                    if ((trackNo == -1) ||
                        (! AudioItem.areSame(currPlaylist.getItem(trackNo),
                                               audioService.getCurrentItem())))
                    {
                        // Find where the current track is, if it can be located
                        currTrackInfo = audioService.getCurrentItem();
                        if (currTrackInfo != null)
                        {
                            trackNo = newPlaylist.indexOf(currTrackInfo);
                            if (trackNo == -1)
                            {
                                trackNo = newPlaylist.indexOfUri(currTrackInfo.uri);
                            }
                        }
                        else trackNo = -1;
                    }
                    if (newPlaylist.isValidIndex(trackNo))
                    {
                        newPlaylist.setCurrentIndex(trackNo);
                    }
                }
                // The new list also takes on the service's playback state so rows draw the right
                // indicator before the next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks the seek bar up again on each call since onStop forgets it. It is enabled only while
     * the service plays this list; then maximum, position and total time come from the service,
     * the progress loop starts if playing, and a listener sends user drags to the service.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlaylistPlaying()))
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only rewritten when its view has not been looked up, which is
                    // the state after onStop or playTrackAt cleared trackTitleView.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int newPos = audioService.getCurrentPosition();
                    if (newPos != -1)
                    {
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormat.format(newPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    newPos = audioService.getDuration();
                    if (newPos != -1)
                    {
                        setTotalTime(TimeFormat.format(newPos));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int newPos,
                                                                boolean fromUser)
                            {
                                // Only drags by the user seek, so programmatic setProgress calls
                                // from the progress loop do not feed back into the service.
                                if (fromUser && (audioService != null))
                                {
                                    if (isPlaylistPlaying())
                                        audioService.seekTo(newPos);
                                    setCurrentTime(TimeFormat.format(newPos));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                        }
                );
                // audioService is known non-null here because this branch requires
                // isPlaylistPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each of these three setters looks its view up once and caches it, and silently skips when
     * the layout lacks the view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even without a title view, so the saved instance state still
        // carries the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service is
     * on this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean setVisible = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (setVisible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (setVisible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the list to the index, then asks the service to play it. The item is taken from the
     * adapter, so an index outside the adapter's range starts nothing. When not yet bound, the
     * same intent is used to bind; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view lets the next updateSeekBar write the new track's title
            // from the service.
            trackTitleView = null;
            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else updateSeekBar();
        }
    }

    // =====================================
    //     Playlist management
    // =====================================

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to read the saved list file if it is no older than maxAgeMillis; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.LOAD", null,
                this, Audio243109_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio243109_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list to save is handed over through the manager's static setter before the SAVE intent
     * starts, so the manager finds it when it handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.SAVE", null,
                this, Audio243109_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio243109_playlist.json");
        Audio243109_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying the id and current modes, then has it expand
     * the four resource arrays and save the result; PLAYLIST_EXPANDED or ERROR reports back, and
     * the spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio243109.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243109_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio243109/playlist_721988_647135_243109";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio243109_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243109_track_files);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243109_track_titles);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243109_track_descriptions);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243109_track_types);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio243109_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row index saved by savePlaylistState.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter newAdapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio243109);
            recyclerView.setAdapter(newAdapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // onServiceConnected runs the same test; whichever of the two first sees both a playlist
        // and a service plays track 0 when needed and clears refreshOnStart, so an automatic start
        // happens once per launch.
        if ((refreshOnStart) && (playlist != null) && (audioService != null))
        {
            boolean requestedMatchesCurrent = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (! requestedMatchesCurrent)))
            {
                // Switch playlist, or get rid of paused track state
                playTrackAt(0);
            }
            refreshOnStart = false;
        }
    }

    // =====================================
    //     General utility
    // =====================================

    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            // Start progress bar once menu has been attached to the form
            progressRunning = true;
        }
    }

    /**
     * Collapses the spinner and clears any deferred request, so a menu built later does not start
     * it.
     */
    void collapseRefreshAction()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    // Called by the track-info helpers before dialog 2 shows: new info opens at its top.
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // Called by the track-info helpers: the play and pause buttons follow the service again.
    void updatePlayPauseButtons()
    {
        updatePlayPauseButtons((audioService != null) && audioService.isPlaying());
    }

    /**
     * Sets the tints of the control panel. A textColor of -1 means the color is resolved from the
     * toolbar_theme attribute, and if that attribute is missing themeColor keeps its earlier
     * value. The accent is an inactive variant of the theme color when the theme resolves, and
     * equals it otherwise.
     */
    private void applyThemeColors(int textColor)
    {
        ImageView view;

        if (textColor == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else themeColor = textColor;

        accentColor = themeColor;
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                accentColor = ThemeUtils.getInactiveColor(
                        ThemeUtils.createThemedContext(this, resId), themeColor);
            }
        }
        view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(themeColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(themeColor);
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; enum valueOf
     * throws for a stored name that is not a ShuffleMode constant. The fallbacks below only run
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            sharedPreferences.getString("PLAYLIST_MODE",
                                                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, redraws rows and indicator,
     * and stores the mode with commit so it is on disk before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        servicePlaylist =
            ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when its order differs from the local one;
                // when both are the same instance, shuffled just above, it is not shuffled a
                // second time.
                if ((playlist == null) || (! servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF, with the same valueOf
     * behaviour and fallbacks as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            sharedPreferences.getString("REPEAT_MODE",
                                                        Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the indicator and stores
     * the choice, then shows the message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0, and when a playlist exists
     * also its player state and current index, in this activity's private preferences that
     * refreshList reads back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
