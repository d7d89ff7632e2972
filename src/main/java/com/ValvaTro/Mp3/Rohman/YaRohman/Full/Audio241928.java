/*
 * Runs the audio player screen for one playlist. Buttons, menus and list rows become start-service
 * intents whose actions come from the bound AudioService, and the service's broadcasts come back
 * through AudioServiceReceiver to drive the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat are stored in a shared-preferences file and pushed into both this screen's
 * playlist and the service's copy whenever they change. Setting a track as a sound first checks
 * write-settings permission, then storage permission, and only then starts SetRingtoneService.
 * Track info is fetched behind progress dialog 3 and shown in dialog 2, and most of this state is
 * carried across recreation by onSaveInstanceState.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows one fixed playlist, drives the bound AudioService through start-service
 * intents, and mirrors playback state from broadcasts. The playlist is either built from resource
 * arrays at once or, when expandable, loaded and expanded by Audio241928_PlaylistManager and
 * delivered via PlaylistManagerReceiver.
 */
public class Audio241928 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.TrackContextMenuListener
{
    /**
     * The analytics title and type, and the window, detail and parent flags below, are fixed
     * answers to questions the base activity asks.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio241928_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared navigation helper, with the "material" style, whether the parent screen
        // can be reached; the parent class names come from the activity_000_classes array.
        return activityHelper.canReachParent(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    /**
     * One helper shared by every instance of this activity, because the field is static.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();


    // toolbar colour
    private int toolbarColor;

    // The app's label resource id, then the toolbar theme colors.
    int labelResId = -1;
    /**
     * Both colours start at the same value. applyThemeColors replaces both, and onCreate calls it
     * before any shuffle or repeat icon is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;


    // states
    private String statusText;
    
    /**
     * Root of dialog 2's inflated layout. onPrepareDialog fills its children, and
     * onSaveInstanceState reads the scroll offset of its description.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved only while dialog 2 is open,
     * restored on recreation and reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    
    /**
     * Texts shown in dialog 2. showTrackInfo sets them and onSaveInstanceState carries them over,
     * so a recreated activity can refill the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    
    // feedback
    private Toast toast = null;

    // services
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart from
     * binding twice and lets onStop unbind a binding that has not connected yet.
     */
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    /**
     * Adopts the service and reconciles playlists. A service with no playlist receives this
     * screen's list. A service already holding the same list keeps its own instance, which this
     * screen and its adapter then share, so index changes made on either side are seen by both. A
     * service holding a different list is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            // Position, duration and state can now be read, so the controls are refreshed right
            // away.
            updateSeekBar();

            // A service that is already paused when the screen binds starts the blinking time
            // label, just as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            // Both a playlist and a service are needed here. If the playlist is still being loaded
            // by the manager, PlaylistManagerReceiver does the matching when the list arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From now on the field and the service refer to one object, so a current
                        // index set here is the one the service plays from.
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the same object, so rows render from the
                        // service's instance.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // First creation only: needsInitialLoad is true only when onCreate had no saved
                // state, so rotation does not restart playback at track 0. As in the list setup,
                // only a stopped service, or one paused on a different playlist, is started.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
                    {
                        playTrack(0);
                    }

                    needsInitialLoad = false;
                }
            }

            // The icons follow the stored modes, because the stored modes are what setShuffleMode
            // and setRepeatMode write.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A sound request waiting on a permission answer: the menu group (1 ringtone, 2 notification,
     * 3 alarm) and the row index. Both are -1 when nothing is pending. Every accept, decline or
     * cancel path resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gates for the track context menu entries and for the handlers of those entries.
     * shareMenuEnabled separately decides whether the toolbar share action stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only through audioCacheServiceConnection. While it is null, the download and delete
     * actions fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background task that reads this activity's fields. onStop cancels it.
     */
    private AudioCacheRefreshTask cacheRefreshTask;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            // Points the cache service at this screen's own cache file as soon as it connects.
            audioCacheService.setCurrentCache("Audio241928_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        }
    };


    // playlist
    private Playlist playlist;
    /**
     * True only for a first creation. Whichever finishes second, the service connection or the
     * playlist setup, performs the one automatic play and clears the flag.
     */
    private boolean needsInitialLoad;

    // playlist UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    // play status UI
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * The visibility the blinker applies on its next tick. It flips on every tick, so the
     * current-time label flashes.
     */
    private boolean blinkState = false;

    /**
     * Started when playback pauses. It is stopped on the Preparing, Playing and Stopped states,
     * and each of those also forces the label visible, so the label is never left hidden.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }

        }
    });

    /**
     * The running track-info task, or null. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read on the UI thread while track info is fetched in the background.
     * Holds the last stream URL whose page could not be used, so that isNotLastBadStream skips
     * fetching it again.
     */
    volatile String lastBadStreamUri;
    /**
     * The item whose info dialog 3 is fetching. It is saved across recreation, and onPrepareDialog
     * for dialog 3 starts the fetch from it. showTrackInfo clears it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Toolbar refresh item whose expanded action view serves as the busy indicator. It is null
     * when the menu has not been created or the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action stays in the options menu. It is set true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when the busy indicator was requested before the menu existed; onCreateOptionsMenu then
     * shows it. It is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the track list is built by the playlist manager rather than directly from resources.
     * It picks the load path in onCreate and triggers the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while dialog 2 is open. The dialog's OK button and its cancel clear it. onCreate reads
     * it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Builds the "listening to" text. Title first, then the present fields among artist, album and
     * year in parentheses, comma-separated; remote items also get their URI. With no title only
     * the URI is used. Example: title "A", artist "B", year "2" gives "A (B, 2)"; with neither title
     * nor URI the text is "".
     */
    private String buildTrackTitle(AudioItem trackItem)
    {
        String text = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        if (trackItem != null)
        {
            title = (trackItem.title != null && trackItem.title.length() > 0 ? trackItem.title : "");
            artist = (trackItem.artist != null && trackItem.artist.length() > 0 ? trackItem.artist : "");
            album = (trackItem.album != null && trackItem.album.length() > 0 ? trackItem.album : "");
            year = (trackItem.year != null && trackItem.year.length() > 0 ? trackItem.year : "");
            text = title;

            if (title.length() > 0)
            {
                if (artist.length() > 0 || album.length() > 0 || year.length() > 0)
                {
                    text += " (";

                    if (artist.length() > 0)
                    {
                        text += artist;

                        if (album.length() > 0)
                        {
                            text += ", " + album;
                        }
                        if (year.length() > 0)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (album.length() > 0)
                    {
                        text += album;

                        if (year.length() > 0)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (year.length() > 0)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The URI is added only after a title. For example, title "A" with a shareable URI
                // u and no other fields gives "A u" before the wrapping step below.
                if (trackItem.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            }
            else
            {
                // An untitled item uses its bare URI, with no shareable check.
                text = (trackItem.uri != null && trackItem.uri.length() > 0 ? trackItem.uri : "");
            }
        }

        if (text.length() > 0)
        {
            // The text is wrapped only when non-empty, so callers can test for "" and pick their
            // own fallback.
            text = getString(R.string.listening_to, text);
        }

        return text;
    }
    // events

    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // A tapped row plays at once; negative indexes are ignored.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Entries are added only for a valid index. Each entry's group id names the action and its
        // item id carries the row index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Group 6 opens track info, and is offered only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasPhoneService says the device has a phone. A missing
            // TelephonyManager counts as having one.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play first hands this screen's playlist to the service, so pressing play while
            // another list is playing switches the service to this one. It then plays from the
            // playlist's current index, or 0 without a playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                    // Pause and stop go to the service whatever playlist it is on.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws to show it; no
                // playback starts.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between two modes. Any stored mode other than SEQUENTIAL counts
                // as on and is turned off.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write-settings screen, opened with request code 50 by
        // requestWriteSettingsPermission. If the permission is now granted, the remembered request
        // goes on to the storage check; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Resumes only if a request is still remembered.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before Android M there is no runtime write-settings permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        // A phone type of NONE means no phone. A null TelephonyManager leaves the default of true.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        // Stores the request, then asks whether to open the system write-settings page. OK
        // launches it for result 50. Cancel and dismissal both clear the pending request.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system page where the user grants write-settings access to
                            // this package.
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.ValvaTro.Mp3.Rohman.YaRohman.Full"));
                            startActivityForResult(settingsIntent, 50);

                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;

                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void requestStoragePermission(final int ringtoneType, final int trackIndex)
    {
        // Last step before a sound is set. Without storage permission, it asks for it, using the
        // menu group as the request code so onRequestPermissionsResult can tell the type. With
        // permission, it calls setAsRingtone directly.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType equals ringtoneType here, since it was
                                    // stored just above.
                                    ActivityCompat.requestPermissions(Audio241928.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;

                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Menu group 3 (alarm) maps to type 4, the value getRingtoneTypeLabel labels as alarm
            // sound; groups 1 and 2 pass through unchanged. Example: an alarm request arrives as 3
            // and is set as type 4.
            switch (ringtoneType)
            {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the menu groups used by requestStoragePermission. The row comes
        // from pendingTrackIndex because the answer arrives in a later call. A denial or an empty
        // result array sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            // Any other code belongs to the base activity.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every code, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The row index was stored as the item id in onCreateTrackContextMenu. An id of -1 means
        // the item carries no row, and it goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a sound. Write-settings permission is checked first, then
                // storage permission.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        // Share sends the row's title text. If the item can't be read, a toast is
                        // shown and nothing is sent.
                        Intent shareIntent = null;
                        String shareTitle = "";

                        if (playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(trackIndex);

                            if (itemToShare != null)
                            {
                                shareTitle = buildTrackTitle(itemToShare);
                                // buildTrackTitle is empty when the track has neither title nor
                                // uri; the share then names the app.
                                if (shareTitle.length() == 0)
                                {
                                    shareTitle = getString(R.string.listening_to, AnalyticsHelper.getLabel(Audio241928.this, labelResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            }
                            else
                            {
                                Toast.makeText(Audio241928.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio241928.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Track info remembers the item and shows dialog 3, and preparing that dialog
                // starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Groups 11 and 12 download a cacheable, non-stream item; 11 also plays it
                // afterwards. A bound cache service is asked directly. Otherwise a DOWNLOAD intent
                // starts the service with the URI and the autoplay flag.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem downloadAndPlayItem = playlist.getItem(trackIndex);

                        if (downloadAndPlayItem != null)
                        {
                            if (downloadAndPlayItem.isCacheable() && !downloadAndPlayItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(downloadAndPlayItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", downloadAndPlayItem.uri);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null)
                        {
                            if (downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(downloadItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service. Without it, the choice is consumed and
                // nothing else happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause, stop and restart act only when the row is the service's current track of
                // this same playlist.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (playing)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (playing)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // A playing row seeks to 0. In either case the cache, when bound, stores 0 for the
                // track's URI. The list redraws only if one of these happened.
                case 18:
                    boolean refreshList = false;

                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (playing)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.putInt(playlist.getTrackUri(trackIndex), 0);
                            }

                            refreshList = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.putInt(playlist.getTrackUri(trackIndex), 0);

                            refreshList = true;
                        }
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;

                // Delete removes the cached copy, either directly or through a DELETE intent when
                // the cache service isn't bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Unknown groups go to the base class.
                default:
                    handled = super.onContextItemSelected(item);
                    break;

            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    
    // app events
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Saved state is restored before the playlist step because that step reads
        // showingTrackInfo and pendingTrackInfoItem from it.
        super.onCreate(savedInstanceState);

        Audio241928.this.setToolbarTitle(R.string.Audio241928_activity_title);

        // The control bar is a stub in the layout and is inflated here. NO_ID lets the inflated
        // view keep the id from its own layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View control = controlStub.inflate();
            if (control == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and every one routes to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Many methods below call recyclerView.getAdapter() without a null check, so the layout
        // must contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // get label resource for app package
        if (labelResId == -1)
        {
            // Looked up once. It supplies the fallback share text that names the app.
            labelResId = AnalyticsHelper.getLabelResId(Audio241928.this);
        }
        // Restores what onSaveInstanceState wrote, so the keys here must match the keys there.
        if (savedInstanceState != null)
        {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");


            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title reaches the screen only when a status was saved; a null status leaves the
            // view as it is.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = (savedInstanceState == null);
        // get playlist
        if (!Audio241928_PlaylistManager.isLoading(Audio241928.this))
        {
            // When the manager is not already loading, an expandable list goes through the manager
            // and a plain list is built here at once. When it is loading, no new request is made
            // and the manager's broadcast delivers the list.
            playlistExpandable = Playlist.isExpandable(Audio241928.this, R.array.Audio241928_track_types, R.array.Audio241928_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A cached playlist is accepted if it is at most 86,400,000 ms (24 hours) old.
                // While track info is shown or pending, the age limit is 0, which forces a fresh
                // load.
                long maxAge = 86400000;

                if (showingTrackInfo)
                {
                    maxAge = 0;
                }
                else if ((pendingTrackInfoItem != null))
                {
                    maxAge = 0;
                }

                startPlaylistLoad(maxAge);
            }
            else
            {
                // Plain playlist: built synchronously from the four resource arrays with the
                // stored modes, then bound to the list right away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio241928.this);

                // expandPlaylist uses the same id and builder settings, so both load paths
                // describe this list the same way.
                playlistBuilder.id = "Audio241928/playlist_721988_647135_241928";
                playlistBuilder = playlistBuilder.fromResources(Audio241928.this,
                    R.array.Audio241928_track_files,
                    R.array.Audio241928_track_titles,
                    R.array.Audio241928_track_descriptions,
                    R.array.Audio241928_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so a rebuilt list keeps the last shuffle and
                // repeat choices.
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.activityClassName = Audio241928.this.getClass().getName();

                playlist = playlistBuilder.build();

                setupRecyclerAdapter();

            }
        }
        else
        {
            // The manager is already busy. On a first creation no bundle supplies the flags, so
            // they are computed here. A running expansion shows the busy indicator.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Audio241928.this, R.array.Audio241928_track_types, R.array.Audio241928_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio241928_PlaylistManager.isExpanding(Audio241928.this))
            {
                showRefreshIcon();
            }
        }


        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // advertise
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // apply colours
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created with the activity, so work posted to it runs on the activity's thread. showTrackInfo
     * and the track-info fallback and error runnables are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, copying the position to the seek bar and the
     * time label. It stops re-posting itself once the service is not playing, and a later
     * updateSeekBar restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null)
            {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);

                    setCurrentTime(TimeFormat.format(seekPos));
                }
                else
                {
                    seekBar.setProgress(seekPos);

                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            }
        }

    };

    
    
    
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the wait spinner. Their contents are filled in
        // onPrepareDialog, not here, because managed dialogs are created once and then reused.
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // load track info layout and display as dialog
                trackInfoView = LayoutInflater.from(Audio241928.this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;

            case 3:
                // An indeterminate spinner shown while a track-info task runs.
                ProgressDialog progressDialog = new ProgressDialog(Audio241928.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the wait stops the fetch and removes the dialog, so its
                            // next showing is built fresh. If no task is running, nothing happens.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                pendingTrackInfoItem = null;

                                removeDialog(3);
                            }
                        }
                    });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    
    
    //////////////////////////////
    /////// Toolbar Option Menu/////////////
    /////////////////////////////////////
    // options menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        // This screen has no current-track navigation, so the item only shows a toast.
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            // The shuffle items leave handled false, so the base class also gets them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // The repeat items need a playlist. Without one they fall through to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                handled = true;
            }
        }
        else if (itemId == R.id.share)
        {
            // The share text prefers what the service is playing: its now-playing text, wrapped as
            // listening_to unless it equals the no_track text, then the current item's shareable
            // URI. Without a service track it uses the playlist's current item. If everything is
            // empty, it names the app.
            String shareTitle = "";

            if (audioService != null && audioService.hasTrack())
            {
                shareTitle = audioService.getNowPlayingText();
                if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track)))
                {
                    shareTitle = getString(R.string.listening_to, shareTitle);
                }
                else
                {
                    shareTitle = "";
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.hasShareableUri())
                    {
                        if (shareTitle.length() > 0)
                        {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareTitle = buildTrackTitle(playlist.getCurrentItem());
            }

            // Example: with no service track and no current index, the text stays "", so the app's
            // label is shared.
            if (shareTitle.length() == 0)
            {
                shareTitle = getString(R.string.listening_to, AnalyticsHelper.getLabel(Audio241928.this, labelResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);

            startActivity(sendIntent);

            handled = true;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio241928.this, audioService.getClass()));
            }

            handled = true;
        }
        else if (itemId == R.id.refresh)
        {
            // Refresh saves the list position first, because the rebuilt list is scrolled back to
            // it. It then asks the manager to expand the list and shows the busy indicator.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }


        if (!(handled))
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // options menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the toolbar with its own
        // icon; otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the action is wanted, so that showRefreshIcon can
        // expand it. A progress request made before the menu existed is carried out now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshIcon();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    
    
    
    /////////////////////////////////
    //////LIFECYCLE///////
    ///////////////////////////////
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The background fetch is cancelled and forgotten, and the pending item is dropped.
        // audioService is released without unbinding because onStop already unbinds.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so setupRecyclerAdapter can scroll back to
        // it.
        saveListPosition();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled each time it is shown, from the trackInfo fields. Artist, album,
        // year, stream info and description each have a heading, a rule and a text. All three are
        // shown for a non-empty value and removed from the layout for a null or empty one. A
        // missing title shows the track_has_no_title text instead.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoTitleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackInfoTitleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistText != null)
                        {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistText != null)
                        {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumText != null)
                        {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumText != null)
                        {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearText != null)
                        {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }

                        if (trackInfoYearText != null)
                        {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastText != null)
                        {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastText != null)
                        {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionText != null)
                        {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so the scroll runs
                            // after the new description text has been set.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionText != null)
                        {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that fills dialog 2. A live stream is queried by its URL,
            // an asset is read through a file descriptor, and any other file is read by URI. Each
            // task gets a listener built around this activity and the item.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // Streams whose URL is the same as lastBadStreamUri skip the network fetch and
                    // show empty info instead.
                    if (isNotLastBadStream(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;

                        // pendingTrackInfoItem stays set while the fetch runs, so a recreation can
                        // start it again.
                        FetchSource.FetchListener taskListener = new Audio241928FetchListener(Audio241928.this, audioItem);

                        FetchSource fetchTask = new FetchSource(taskListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // A stream already known to be bad goes straight to showTrackInfo with the
                        // empty result, which shows only the item's own title and description.
                        showTrackInfo(audioItem, LoadedResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = audioItem;

                    MetadataCallback taskListener = new Audio241928MetadataCallback(Audio241928.this, audioItem);

                    if (audioItem.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(taskListener);
                        trackInfoTask = metadataTask;

                        try
                        {
                            String trackFileName = audioItem.uri;

                            // Asset tracks are opened relative to the playlist's asset folder if
                            // it has one. A failure to open drops the request and shows the item's
                            // own title and description.
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                trackFileName = assetFolder + "/" + trackFileName;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(trackFileName);

                            metadataTask.execute(new AssetFileDescriptor [] { fileDescriptor });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio241928FallbackRunnable(Audio241928.this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read in the background from their URI.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(taskListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { audioItem.uri });
                    }
                }

            }
            else
            {
                // No item is recorded, so the error runnable is posted with this activity.
                if (handler != null)
                {
                    handler.post(new Audio241928ErrorRunnable(Audio241928.this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Each time the menu opens, the submenu entry matching the stored mode is checked. Any
        // repeat value outside the three known ones checks OFF.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleSubMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleSubMenuId);
                if (shuffleSubMenuItem != null)
                {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }


        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatSubMenuId;
                switch (repeatMode)
                {
                    case OFF:
                        repeatSubMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatSubMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatSubMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatSubMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatSubMenuId);
                if (repeatSubMenuItem != null)
                {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to a stopped screen with an expandable list: an EXPANDED manager status
        // triggers a fresh expansion, and a SAVED status reloads with the 24-hour age limit. Any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistState = Audio241928_PlaylistManager.getStatus(Audio241928.this);

            if (playlistState == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (playlistState == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch item is stored only when present; when absent, it restores as null.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is open. Otherwise no
        // offset is written, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // the connection callback does the rest. PLAYER_TYPE 0 is the same value the play button
        // sends.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.audio.action.START", null, Audio241928.this, AudioService.class);
            serviceIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next onStart registers it again.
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
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }



        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }



        if (playlistManagerReceiver == null)
        {
            // Listens for every outcome of the load, save and expand requests sent to the playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once. On a first start audioService is still null, so the
        // seek bar is disabled until the connection arrives.
        updateSeekBar();


    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is written back through the manager unless a save is already running.
        if (playlistExpandable && !Audio241928_PlaylistManager.isSaving(Audio241928.this))
        {
            this.savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even if the connection has not arrived yet, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // Forgets cached views, which setTrackTitle and updateSeekBar look up again. A null
        // trackTitleView also makes updateSeekBar re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Hides the busy indicator and drops any pending request to show it.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A colour of -1 means no swatch: the control bar keeps its background, but text and icon
        // colours are still applied.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }
    // -app events

    // private implementation

    private static String getEventName()
    {
        // Always yields "audio_event": "Audio" lowercased, plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * maxAge is the maximum cache age in milliseconds; 0 forces a reload.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The manager reads Audio241928_playlist.json, and its results come back as broadcasts
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.LOAD", null, this, Audio241928_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio241928_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    private void updateSeekBar()
    {
        // Re-finds the seek bar on every call. The bar is enabled only while the service plays
        // this playlist; then max, position, total time and title come from the service, and
        // polling starts if it is playing. Otherwise the bar is disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView marks a title that needs refreshing, as after
                    // playTrack or onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service means none; it shows as 0:00 with the bar
                    // at 0.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);

                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {

                        // Each call posts one poll, and the runnable keeps re-posting itself only
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Progress set by code arrives with fromUser false and is skipped, so
                            // polling never seeks. A user drag seeks only while this playlist is
                            // playing, but always updates the time label.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlaylistPlaying())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {

                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {

                        }
                    });

                // audioService is non-null here because of the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }

    }
    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so it can be saved and restored.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            // The view is cached lazily. The blinker acts only once this method has cached
            // currentTimeView.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while the service plays this screen's playlist, and exactly one of play
        // and pause is visible. For example, while another playlist plays, this screen shows play.
        playing = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int color)
    {
        // A colour of -1 takes the text colour of the toolbar theme. If the theme attribute
        // resolves to 0, primaryColor keeps its current value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = color;
        }

        // inactive indicators are derived from the primary colour
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The inactive colour for shuffle and repeat is derived from primaryColor through the
        // toolbar theme. Without that theme it equals primaryColor.
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next and the texts take primaryColor. The shuffle and repeat
        // indicators start in secondaryColor until updateShuffleIcon and updateRepeatIcon recolour
        // them.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies the mode to the service and to this screen's playlist, then stores it in the
        // shared AudioActivity preferences under REPEAT_MODE, which getSavedRepeatMode reads.
        // commit writes synchronously. Menu callers pass a null message, so only button taps show
        // a toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // The enum name is stored and read back with valueOf, so renaming a RepeatMode
                // constant invalidates saved values.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffling reorders the local list at once. The service's list gets the mode too, and is
        // shuffled separately only when hasSameOrder says it does not match this screen's list.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // The list redraws to show the new order.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE and read back by getSavedShuffleMode.
        SharedPreferences settings = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            // On keeps the current drawable tinted with primaryColor. Off, and any other mode,
            // resets to the plain shuffle drawable in secondaryColor.
            switch (mode)
            {
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            // ONE_TRACK has its own drawable. ALL_TRACKS and OFF share one drawable and differ
            // only in tint: primaryColor for ALL_TRACKS, secondaryColor for OFF.
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener handles both buttons and tells them apart by which. Back or an outside
        // touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void savePlaylist()
    {
        // The playlist is handed over through a static slot on the manager, not in the intent, so
        // setCurrentPlaylist must run before startService.
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.SAVE", null, this, Audio241928_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio241928_playlist.json");
        Audio241928_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Puts an empty playlist with the same id and stored modes in the manager's slot, then
        // sends the resource ids of the four arrays the manager fills it from. The request also
        // asks the manager to save the result to the playlist file afterwards.
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio241928_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio241928.this);

        playlistBuilder.id = "Audio241928/playlist_721988_647135_241928";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.activityClassName = Audio241928.this.getClass().getName();

        Audio241928_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241928_track_files);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241928_track_titles);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241928_track_descriptions);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241928_track_types);

        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME", "Audio241928_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // Nothing is carried over when the service already holds this very object. A
                // service on a different list returns early and keeps it. For a service on the
                // same list, the current track is located in the new list: the service playlist's
                // index if its item matches the service's current item, otherwise a search by
                // item, then by URI.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Example: the service plays "b" and its stored index no longer
                            // matches; indexOf finds "b" at 5 in the new list, so 5 becomes
                            // current.
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list records the service's playback state before the service takes it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; it simply takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setupRecyclerAdapter()
    {
        if (recyclerView != null)
        {


            // The first call creates the adapter. Later calls only swap its playlist, so the same
            // adapter stays on the view.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, Audio241928.this, playlist, R.layout.audio_list_row_audio241928));
            }
            else
            {
                AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }


            // getPreferences is private to this activity class, unlike the shared AudioActivity
            // file used for the modes. The list scrolls to the saved row, or 0 if none was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int position = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Auto-play on first load only if the service is stopped, or paused on a different
            // playlist.
            if (needsInitialLoad && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

                needsInitialLoad = false;
            }
        }
    }


    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", 0);
        if (settings != null)
        {
            // When nothing is stored, the value is SEQUENTIAL. The fallback chain below applies
            // only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", 0);
        if (settings != null)
        {
            // When nothing is stored, the value is OFF. The same fallback chain as for shuffle
            // follows.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set on the playlist first, then the item is looked up through the
            // adapter. Without an adapter or an item, nothing is sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play intent carries the chosen index, so the service starts at that row.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio241928.this, audioService.getClass());

            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar show the new now-playing
            // text.
            trackTitleView = null;

            // When not bound, it also binds with the same intent so the controls can follow
            // playback; when bound, the controls refresh at once.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, so a new message replaces the text on that
            // toast.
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

    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Needs mounted external storage. Live streams are refused, and so is a ringtone (type 1)
        // on a device without a phone. Otherwise SetRingtoneService receives the item, the
        // playlist's folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET and
        // ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index yields no item, which leads to the could-not-get toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio241928.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == 1)
                    {
                        Toast.makeText(Audio241928.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio241928.this, SetRingtoneService.class);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio241928.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio241928.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio241928.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String ringtoneLabel = null;

        // Only 1, 2 and 4 are accepted and any other value throws, so menu group 3 must be mapped
        // to 4 before it reaches here.
        switch (ringtoneType)
        {
            case 1:
                ringtoneLabel = getString(R.string.ringtone);
                break;

            case 2:
                ringtoneLabel = getString(R.string.notification_sound);
                break;

            case 4:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneLabel;
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Records the first fully visible row, storing 0 when none is visible. The playlist's
            // player state and current index are stored with it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // The check used throughout this class: the service counts as playing this screen only
        // when its playlist isSameAs this one, whatever its playback state.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isCacheFilePresent(String url)
    {
        // The cache service maps a track URL to a local path string, and the file must exist at
        // that path.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getString(url)).exists();
    }

    private boolean isNotLastBadStream(String url)
    {
        // A null URL counts as bad, so it is never fetched.
        return (url != null && !url.equals(lastBadStreamUri));
    }

    void showTrackInfo(final AudioItem audioItem, final LoadedResult info)
    {
        // Clears the running fetch, then posts the dialog work to handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A null or empty result shows the item's own title and empty stream info.
                    // Otherwise the live song title goes two line breaks below the item title, and
                    // the stream block lists status, current and unique listeners, peak, maximum
                    // and bitrate. Example: status 0 puts the offline label first.
                    if (info == null || info == LoadedResult.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        String shoutcastLabel = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastLabel += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastLabel += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastLabel += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastLabel += newLine + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcastLabel;
                    }

                    // Artist, album and year are always cleared here. The description comes from
                    // the item, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // views.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNotLastBadStream(audioItem.uri);
                }
            });
        }
    }
    private void showRefreshIcon()
    {
        // It's possible that we haven't finished creating the options menu yet, so
        // remember we need to show progress and the progress icon will be set by onCreateOptionsMenu().
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view displays the busy indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }

    }

    void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // A pending request is dropped too, so a later onCreateOptionsMenu won't expand the item.
        progressWhenReady = false;
    }

    /**
     * Called by the track-info helpers before dialog 2 shows: new info opens at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helpers: the play and pause buttons follow the service again.
     */
    void updatePlayPauseButtons()
    {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    // -private implementation
    
    

    final class AudioCacheRefreshTask extends AsyncTask
    {
        /**
         * The owning activity; its fields must be set before execute is called.
         */
        Audio241928 activity;

        /**
         * Reconciles cache records with the playlist off the UI thread and returns true if any
         * record changed. With a service: a downloaded record is marked not downloaded when
         * caching is off or its file is gone; queued items are requested when auto-download is on;
         * stale PLAYING or STREAMING marks become STOPPED; the current item is marked from the
         * service state.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = AudioPreferences.isCacheEnabled();
                boolean queueEnabled = AudioPreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistIsPlaying = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // isPlayingItem is used only together with playlistIsPlaying, so a row counts
                    // as playing only when the service plays this list.
                    AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    result = false;
                    // Each row checks isCancelled, so a cancel from onStop ends the loop early.
                    for (int i = 0; i < itemCount && !(isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String sourceUrl = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);

                            if (activity.audioCacheService.contains(sourceUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
                                // Example: a downloaded record with caching on but no file at its
                                // path is flipped to not downloaded, and result becomes true.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCacheFilePresent(sourceUrl)))
                                {
                                    activity.audioCacheService.putBoolean(sourceUrl, false);
                                    result = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                if (queueEnabled && cacheState == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) && (!(playlistIsPlaying) || !(isPlayingItem)))
                                {
                                    // A row marked playing or streaming that is not the service's
                                    // current track of this list is reset to STOPPED.
                                    activity.audioCacheService.putItem(sourceUrl, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. A stopped service leaves the
                            // mark as it is.
                            if (playlistIsPlaying && isPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.putItem(sourceUrl, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.putItem(sourceUrl, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.putItem(sourceUrl, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }

                        }
                    }
                }
                else
                {
                    // No service: only the downloaded-flag check runs, because there is no
                    // playback state to mark.
                    int itemCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < itemCount && !(isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String sourceUrl = audioItem.uri;

                            if (activity.audioCacheService.contains(sourceUrl)
                                    && activity.audioCacheService.getItem(sourceUrl).downloaded
                                    && !(cacheEnabled && activity.isCacheFilePresent(sourceUrl)))
                            {
                                activity.audioCacheService.putBoolean(sourceUrl, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                result = false;
            }

            // The result is boxed for the raw AsyncTask, and onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // A changed record redraws the list unless the task was cancelled.
            if (!(isCancelled()) && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled()
        {

        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String intentAction = intent.getAction();

            // Broadcasts are acted on only while the service plays this screen's playlist; all
            // others are ignored.
            if (isPlaylistPlaying())
            {
                if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    String stateString = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATE");
                    intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);

                    // A missing or unknown state extra is not the service's broadcast; it is ignored.
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    }
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        return;
                    }

                    // Preparing resets the position, shows pause and takes the title from the
                    // service. Playing refreshes the seek bar, which starts polling. Stopped
                    // resets the position, shows play and blanks the title unless it is the
                    // no_track text. Paused shows play and starts blinking. The first three also
                    // stop the blinker and force the time label visible.
                    switch (state)
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before the reset.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);


                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The list redraws after every state change so its rows follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    if (seekBar != null)
                    {
                        // The position comes in the intent, and is 0 if absent.
                        int seekPos = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);

                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    String nowPlayingText = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, new text blanks
                    // the title unless no_track is currently shown. Example: stopped, status
                    // "Song", new text "Next" gives "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                }
                else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR".equals(intentAction))
                {
                    // The error text replaces the title; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }



    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }



    }
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();


            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                boolean updateService = true;
                // updateService is false when there is no service or it holds a different
                // playlist, so the service is not taken over. When true the service is handed the
                // loaded list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                // The saved modes override whatever the loaded list holds.
                Playlist.RepeatMode lastRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getSavedShuffleMode();


                // The loaded list comes through the manager's static slot. A null slot leaves
                // everything unchanged.
                Playlist managerPlaylist = Audio241928_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    syncServicePlaylist(playlist);

                    // Binds the list to the adapter, which may also perform the first automatic
                    // play.
                    setupRecyclerAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the adopted list back through the manager right away.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A service already paused on this list gets the blinking time label, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No stored list could be used, so it is built from resources by expansion.
                expandPlaylist();
            }

            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Handled like LOADED but without a save here, since expandPlaylist's request
                // already carries SAVE_AFTER_EXPANDING. The busy indicator collapses even when the
                // manager's slot is empty.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode lastRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getSavedShuffleMode();

                Playlist managerPlaylist = Audio241928_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    syncServicePlaylist(playlist);


                    setupRecyclerAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());


                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
                // Nothing to do
            }
            else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio241928.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // Only an expansion error has a visible effect: it collapses the busy indicator.
                String statusString = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(statusString);

                    switch (playlistState)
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

    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (!"com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR".equals(intentAction);
            }
        }




    }
}
