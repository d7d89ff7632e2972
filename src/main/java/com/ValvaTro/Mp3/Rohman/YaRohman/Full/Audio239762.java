/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and a seek bar,
 * and drives a separate playback service instead of playing audio itself. On create it either
 * builds the playlist straight from resource arrays or asks a playlist manager service to load or
 * expand it; a broadcast receiver then adopts the result and hands it to the player through
 * syncServicePlaylist. While the screen is started it binds the player service and registers three
 * broadcast receivers, and onStop undoes each of these. Player broadcasts drive the buttons, seek
 * bar and time labels, and row context menus set a track as a ringtone, notification or alarm
 * sound after the needed permissions, share it, show its info in a dialog, or manage its cache
 * entry. Shuffle and repeat choices live in shared preferences and are copied to both the local
 * and the service playlist.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the row-selection and
 * row-context-menu listener for the list adapter, so all user input on this screen arrives through
 * methods of this class.
 */
public class Audio239762 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.PlaylistItemListener, AudioListAdapter.TrackContextMenuListener {
    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen shares one helper; it is only used by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set by onToolbarSwatchReady when the palette gives a colour, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the instance state, restored in onCreate, and compared with the "no track" string
     * to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Inflated once by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog is
     * showing, restored in onCreate and applied after layout in onPrepareDialog, so a rotated
     * screen reopens the text at the same place.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the texts of the track info dialog. They are written
     * before dialog 2 is shown and saved across recreation, so the dialog can be rebuilt without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the info of this item is being fetched. It is saved as a parcelable, and on
     * recreation its presence forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoLoadTask;
    /**
     * A stream URI for which no info is fetched; isNotLastBadStream compares against it. Being
     * volatile, each read sees the latest write from any thread.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the playlist has to be expanded by the playlist manager. It gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation. Whichever of refreshList and onServiceConnected first finds
     * both the playlist and the service ready decides whether to start track 0, and then clears
     * it.
     */
    private boolean needsInitialLoad;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then expands the refresh item. Collapsing clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. On connection it may be replaced by the service's own
     * instance when both have the same identity, so both then share one current index and order.
     */
    private Playlist playlist;
    private CacheStore trackCache;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService cacheService;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache check; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means the analytics label resource has not been looked up yet; onCreate fills it once,
     * and it feeds the fallback share text.
     */
    int labelResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 when
     * nothing is pending. It survives the trip through the settings screen or the permission
     * prompt.
     */
    private int pendingPermission = -1;
    /**
     * Row index paired with pendingPermission; -1 when nothing is pending. Every end of the
     * permission flow resets both to -1.
     */
    private int pendingTarget = -1;
    /**
     * Re-read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Default colours until applyThemeColors sets them from the toolbar theme or palette. The
     * active one tints controls and enabled indicators, the inactive one tints disabled
     * indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True only while the player service is connected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time before the connection
     * arrives. onStop unbinds when either this or serviceBound is set and then clears both.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries are added and which selections are acted on;
     * shareInActionBar decides whether the share item stays in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Toggled on each blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is built, so runnables posted to it run on that thread's
     * looper; showTrackInfo and the dialog preparation post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation; -1 when no display was found.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text "title (album, artist, year) url", leaving out any empty parts and the
     * parentheses when all three are empty. Example: title "A", artist "B", year "2000" gives "A
     * (B, 2000)". With no title it falls back to the media file, then to "". A non-empty result is
     * wrapped in the `listening_to` string; an empty one is left empty for the caller's fallback.
     */
    private String nowPlayingText(AudioItem mediaItem) {
        String text = "";
        String album;
        String artist;
        String year;

        if (mediaItem != null) {
            text = mediaItem.title;

            if (text != null && text.length() > 0) {
                album = mediaItem.album;
                artist = mediaItem.artist;
                year = mediaItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (mediaItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += mediaItem.uri;
                }
            } else {
                String mediaFileName = mediaItem.uri;

                if (mediaFileName != null && mediaFileName.length() > 0) {
                    text = mediaItem.uri;
                } else {
                    text = "";
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks storage write permission for the sound type (1, 2 or 3) and row. The type also serves
     * as the permission request code, which onRequestPermissionsResult maps back to the sound
     * type. When the permission is already granted it sets the sound at once; any other type value
     * does nothing except clear the pending pair.
     */
    private void setSoundWithPermission(int type, int position) {
        // Stored first, because the dialog and the permission result arrive later and read these
        // fields instead of the arguments.
        pendingPermission = type;
        pendingTarget = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, a confirm dialog comes first, and the
            // request is made only on OK with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239762.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermission);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // Refusal, or any other button, ends the flow, so a later
                                        // permission result does not act on a stale row.
                                        pendingPermission = -1;
                                        pendingTarget = -1;
                                        break;

                                    default:
                                        pendingPermission = -1;
                                        pendingTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermission = -1;
                                pendingTarget = -1;
                            }
                        });
            } else {
                // No explanation needed: ask directly, and the answer arrives in
                // onRequestPermissionsResult under this type as request code.
                ActivityCompat.requestPermissions(Audio239762.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Maps the menu group type to the platform sound type: 1 ringtone, 2 notification, 3
            // alarm.
            switch (type) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The permission was already there and the work is done, so nothing remains pending.
            pendingPermission = -1;
            pendingTarget = -1;
        }
    }

    /**
     * Reports whether the app may change system settings, which setting a sound needs. Before API
     * level 23 this permission is granted at install, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Explains why system settings access is needed and, on OK, opens the system screen for this
     * app's entry with request code 50. onActivityResult checks code 50 and resumes the flow with
     * the stored type and row.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermission = type;
        pendingTarget = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI makes the settings screen open directly on this
                                // package.
                                intent.setData(Uri.parse("package:com.ValvaTro.Mp3.Rohman.YaRohman.Full"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermission = -1;
                                pendingTarget = -1;
                                break;

                            default:
                                pendingPermission = -1;
                                pendingTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTarget = -1;
                    }
                });
    }

    /**
     * Shows nothing for null or empty text. The toast is built once with empty text and its text
     * swapped on each call, so rapid messages replace one another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active colour comes from the text colour of the toolbar theme, and stays as it
     * was when that theme attribute is missing; any other value is used as is. The inactive colour
     * starts equal to the active one and is derived from it through the theme when the theme
     * exists. Playback buttons and time labels get the active colour, shuffle and repeat get the
     * inactive one until their indicator update recolours them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        // Looked up again because the first lookup only happens in the -1 branch.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Starts the service that writes the track to system settings, after checking in order:
     * external storage mounted, a playlist, a valid row, not a live stream, and phone service when
     * the type is ringtone. Each failed check shows its own long toast and stops. With a pending
     * row of -1 the index check fails and the "could not get item" toast shows.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        final boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStorageWritable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // getSoundTypeName throws IllegalArgumentException for any type other than the
                    // three RingtoneManager constants, so only those may reach this method.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder and the sound
                        // type; the outcome comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total time label up only once and caches it; does nothing when the layout has no
     * such view.
     */
    private void setTotalTime(String time) {
        TextView text = totalTimeView;

        if (text == null) {
            text = totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (text != null) {
            text.setText(time);
        }
    }

    /**
     * Makes the row current on the local playlist, takes the item from the adapter and, when both
     * item and service exist, gives the service this playlist and starts its play action with the
     * row index. Retries are reset and autoplay switched off first. Without an item or a service
     * only the local index changes.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = (adapter == null ? null : adapter.getItem(trackIndex));

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitleView = null;

            // The same intent is used to bind when not yet bound; the connection callback then
            // refreshes the seek bar. When already bound, the refresh happens here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Links the screen to the player. On connection it takes the service from the binder,
     * refreshes the seek bar, starts blinking when paused, reconciles the two playlists, may start
     * the first track, and loads the indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused player shows a blinking time label, as the Paused state broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();

                // A service with no or an empty playlist takes the local one, so a later play
                // button has something to play.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both playlists have the same identity, the screen adopts the service's
                    // instance, and the adapter is pointed at it, so the list shows the track
                    // position and order the service uses.
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // As in the list setup, a fresh start plays only on a stopped service, or one paused
                // on another playlist.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(current))) {
                        playTrack(0);
                    }
                    // Cleared even when nothing was started, so a later reconnect never
                    // auto-plays.
                    needsInitialLoad = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // Keeps the service object the binder refers to, then names the cache file used for
            // this screen's tracks.
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("Audio239762_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache reference is dropped with the connection.
            trackCache = null;
        }
    };

    /**
     * Looks the current time label up once and caches it; the same view is the one the blink
     * runnable toggles.
     */
    private void setCurrentTime(String time) {
        TextView text = currentTimeView;

        if (text == null) {
            text = currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (text != null) {
            text.setText(time);
        }
    }

    /**
     * Builds "audio_event" by lower-casing "Audio" and adding "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localized name of a RingtoneManager sound type for toast texts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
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
     * The text is stored in statusText before the view is touched, so it is saved with the
     * instance state even when the title view does not exist.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView trackTitle = trackTitleView;

        if (trackTitle == null) {
            trackTitle = trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Marks this screen as a list screen, not a detail screen, for the base activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays and
     * save the result to the JSON file after expanding. A fresh playlist with the stored modes and
     * this class name is handed to the manager class first, and the refresh spinner is shown while
     * the work runs. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.EXPAND",
                null, context, Audio239762_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must match the one in `onCreate`; `isSameAs` checks are expected to tie
        // the service's playlist back to this screen through it.
        builder.id = "Audio239762/playlist_721988_647135_239762";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The playlist is passed through the manager class's static setCurrentPlaylist, not in the
        // intent, and it is set before the service is started.
        Audio239762_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239762_track_files);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239762_track_titles);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239762_track_descriptions);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239762_track_types);
        // The same file name is used by load and save, so a later load reads what this expansion
        // writes.
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                "Audio239762_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter only once and swapping its
     * playlist afterwards. It then scrolls to the top row stored by saveListIndex, 0 when none is
     * stored. On a fresh start with the service bound it may start the first track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239762));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int topIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    // scrollToPosition takes the saved first fully visible row, so the list
                    // reopens where it was left.
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            if (needsInitialLoad && playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                boolean arePlaying = playlist.isSameAs(current);

                // Playing starts only when the service is stopped, or paused on another playlist,
                // so a paused track of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !arePlaying)) {
                    playTrack(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    /**
     * Hands the current playlist to the manager class and asks the manager service to write it to
     * the screen's JSON file.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.SAVE",
                null, this, Audio239762_PlaylistManager.class);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                "Audio239762_playlist.json");
        Audio239762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the shuffle mode from the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL. A stored
     * "SHUFFLE" gives ShuffleMode.SHUFFLE; a stored name that no enum constant has makes valueOf
     * throw IllegalArgumentException. The fallback chain, local playlist then service then
     * SEQUENTIAL, runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the repeat mode from the "REPEAT_MODE" key, defaulting to OFF, the same way
     * loadShuffleMode reads the shuffle mode; an unknown stored name makes valueOf throw. The
     * local playlist, the service and finally OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws the list, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the toast text when it is
     * non-empty. Choosing SHUFFLE reshuffles the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        // Rows may have moved, so the whole list is redrawn.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode through the service setter and on the local playlist field, updates
     * the indicator, stores the mode name under "REPEAT_MODE" and shows the toast text when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity",
                Context.MODE_PRIVATE);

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

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the inactive colour; SHUFFLE
     * only switches the tint to the active colour and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            Resources resources = getResources();

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, ALL_TRACKS the plain repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            Resources resources = getResources();

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the player state name and current
     * index of the playlist when there is one. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0. Nothing is written
     * before the layout manager exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the track info fields for the item and shows dialog 2. The work is posted through the
     * handler, so it runs on the thread that owns the dialogs whichever thread calls this method.
     * infoLoadTask and trackInfoItem are cleared first, so saved state no longer reports a pending
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final LoadedResult shoutcastInfo) {
        infoLoadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and forgets the "getting track info" progress dialog before the
                    // info dialog opens.
                    Audio239762.this.removeDialog(3);

                    // `LoadedResult.empty()` is compared by reference, so only that shared
                    // instance counts as "no data".
                    if (shoutcastInfo != null && shoutcastInfo != LoadedResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is put under the item title with a blank line
                        // between: title "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder scInfoBuilder = new StringBuilder();

                        // A non-zero status counts as online; the lines that follow give current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        scInfoBuilder.append(shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));

                        scInfoBuilder.append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));

                        trackInfoShoutcast = scInfoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog runs only the first time for id 2; onPrepareDialog fills the
                    // view on every show.
                    showDialog(2);
                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from `lastBadStreamUri`. The dialog setup uses this to
     * choose between fetching stream info and showing the item without it.
     */
    private boolean isNotLastBadStream(String uri) {
        boolean result;

        if (uri != null && !uri.equals(lastBadStreamUri)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call the same listener, which tells them
     * apart by the `which` argument; the cancel listener covers back and touches outside the
     * dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okOnClickListener,
                                   DialogInterface.OnCancelListener cancelOnCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okOnClickListener)
                .setNegativeButton(android.R.string.cancel, okOnClickListener)
                .setOnCancelListener(cancelOnCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the player is playing and its
     * playlist is this screen's playlist, play otherwise. Both views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        ImageButton imageButton;

        imageButton = playButton;
        if (imageButton == null) {
            imageButton = playButton = (ImageButton) findViewById(R.id.play);
        }

        if (imageButton != null) {
            if (showPause) {
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setVisibility(View.VISIBLE);
            }
        }

        imageButton = pauseButton;
        if (imageButton == null) {
            imageButton = pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (imageButton != null) {
            if (showPause) {
                imageButton.setVisibility(View.VISIBLE);
            } else {
                imageButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the track-info helpers: the play and pause buttons follow the service again.
     */
    void updatePlayPauseButtons() {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * Called by the track-info helpers before dialog 2 shows: new info opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True only when the service exists and its playlist has the same identity as the local one.
     * It does not check whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;

        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            isCurrent = playlist.isSameAs(current);
        }

        return isCurrent;
    }

    // Hands the given playlist to the service, keeping the track position of the service playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // Runs before the comparison; what it checks lives in the Playlist class.
                Playlist.checkState();

                // `equals` compares against the field `playlist`, not the argument, so callers
                // pass `playlist` itself for the two to agree.
                if (!serviceList.equals(playlist)) {
                    // A service busy with a playlist of another identity is left untouched, and
                    // the method returns without handing anything over.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise finds that item in the new list, first by item and then by
                    // URI. Example: service at index 4 while playing item X, and X sits at 4 in
                    // the new list, gives 4; if the index no longer points at X and X sits at 2 in
                    // the new list, the result is 2. No current item gives -1.
                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state onto the new list so the rows show the
                // right play or pause state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also runs when the service had no playlist at all, so the service always ends up
            // with the new list unless the identity check returned early.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that brings the cache entries for this playlist in line with the player. It
     * clears the downloaded mark of missing files, or of every file when caching is off. It
     * restarts queued downloads, stops entries left in the PLAYING or STREAMING state that are not
     * the current track, and marks the current track as PLAYING, STREAMING or PAUSED. It returns
     * true when any entry changed, so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it with no null
         * check.
         */
        Audio239762 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = AudioPreferences.isCacheEnabled();
                boolean allowRestartDownloads = AudioPreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // `AudioItem.empty()` stands in when the service plays another playlist, so
                    // `isSameTrack` is false for every row and no row is marked as playing.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked once per row, so a cancel from onStop ends the pass between
                        // rows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String mediaFile = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(mediaFile)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaFile);
                                boolean downloaded = cacheItem.downloaded;

                                // For an entry marked downloaded, make sure the file actually exists.
                                if (downloaded) {
                                    // The downloaded mark is kept only when caching is enabled and
                                    // the cached file exists. Otherwise it is cleared, so the entry
                                    // is not treated as a cached copy.
                                    boolean keepDownloaded = cacheEnabled;

                                    if (keepDownloaded) {
                                        keepDownloaded = false;

                                        if (activity.cacheService != null) {
                                            if (mediaFile != null && mediaFile.length() > 0) {
                                                // The cache stores the local file path under the
                                                // track URI; only an existing file keeps the
                                                // downloaded mark.
                                                String mediaFilePath = activity.cacheService.getString(mediaFile);
                                                File mediaFileObj = new File(mediaFilePath);

                                                if (mediaFileObj.exists()) {
                                                    keepDownloaded = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!keepDownloaded) {
                                        activity.cacheService.putBoolean(mediaFile, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState itemState = cacheItem.state;

                                // Restart queued downloads.
                                if (allowRestartDownloads && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(item.uri, false, false);
                                        }
                                    }
                                }
                                // Check for potential stuck states
                                else if (itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) {
                                    // Stop items that are not the current item of the current playlist.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.putItem(mediaFile, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state is written on every pass while playing or
                            // paused, so the result is true whenever the current track is active.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putItem(mediaFile, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putItem(mediaFile, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putItem(mediaFile, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check for downloaded files that don't exist
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String mediaFile = item.uri;

                            if (activity.cacheService.contains(mediaFile)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaFile);
                                boolean downloaded = cacheItem.downloaded;

                                // For an entry marked downloaded, make sure the file actually exists.
                                if (downloaded) {
                                    boolean keepDownloaded = cacheEnabled;

                                    if (keepDownloaded) {
                                        keepDownloaded = false;

                                        if (activity.cacheService != null) {
                                            if (mediaFile != null && mediaFile.length() > 0) {
                                                String mediaFilePath = activity.cacheService.getString(mediaFile);
                                                File mediaFileObj = new File(mediaFilePath);

                                                if (mediaFileObj.exists()) {
                                                    keepDownloaded = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!keepDownloaded) {
                                        activity.cacheService.putBoolean(mediaFile, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed as the AsyncTask result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * `maxAgeMillis` goes out as the max-age extra. Callers pass 0 to force a reload, or 86400000,
     * which is 24 hours counted in milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Get playlist from saved JSON
        Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.action.LOAD",
                null, this, Audio239762_PlaylistManager.class);
        // Same file name as save and expand, so the manager reads what they last wrote.
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
                "Audio239762_playlist.json");
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hides the refresh spinner and clears the deferred request, so a menu built later does not
     * show it again.
     */
    void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Treats the device as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as phone service. Ringtone entries and actions need
     * this to be true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Shows the refresh spinner now when the menu item exists; otherwise leaves a flag that
     * onCreateOptionsMenu acts on once the menu is built.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Moves the seek bar and the time label to the player position, then runs again after 1000 ms
     * for as long as the service reports playing. It stops when playback stops, or when onStop
     * clears seekBar, because then no new run is posted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio239762.this.seekBar;

                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // -1 means the player has no position; the bar gets -1 and the label shows
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. It is started when
     * playback pauses and stopped, with the label forced visible, on every other state change.
     */
    private BlinkScheduler blinkController = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Turns player broadcasts into screen updates. Every broadcast is ignored unless the service's
     * playlist has the same identity as this screen's, so a second screen with another playlist
     * does not react to this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATE");
                    intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                    // The extra holds the new state's enum name; a broadcast with an unknown or
                    // missing name is not the service's and is ignored.
                    AudioService.PlaybackState newState;
                    try {
                        newState = AudioService.PlaybackState.valueOf(stateText);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    switch (newState) {
                        // A new track is being prepared: show its title, show pause, stop blinking
                        // and reset the position to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // The seek bar field may have been cleared by onStop, so it is looked
                            // up again here.
                            SeekBar sb = Audio239762.this.seekBar;

                            if (sb == null) {
                                sb = Audio239762.this.seekBar =
                                        (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (sb != null) {
                                sb.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop blanks the title unless it already shows the "no track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            // updateSeekBar sets the range and restarts the one-second progress
                            // loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }

                    // Any state change may alter a row's play or pause icon, so the whole list is
                    // redrawn.
                    RecyclerView recyclerView = Audio239762.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar sb = Audio239762.this.seekBar;

                    if (sb != null) {
                        // The position comes in the same unit as the seek bar range, and 0 when
                        // the extra is missing.
                        int newPos = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.SEEK_POSITION", 0);
                        sb.setProgress(newPos);
                        setCurrentTime(TimeFormat.format(newPos));
                    }
                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text shows the "no track" string; while stopped, other
                    // left-over text is blanked.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, clear leftover status text unless it is the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR".equals(action)) {
                    // Shows the player's error message in the title line; a broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one, gets
     * the stored modes and is handed to the service. When no saved playlist exists, an expansion
     * is started. An expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                boolean currentServicePlaylist;
                Playlist restoredPlaylist = null;

                // True if the service is running and has no playlist or is playing this playlist.
                currentServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                restoredPlaylist = Audio239762_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    // The modes from preferences override whatever the loaded file held, so a
                    // toggle made since the last save is kept.
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saves straight back, so the file also holds the modes just applied.
                    requestPlaylistSave();

                    if (currentServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused player on this playlist shows the blinking time label, as after
                    // connecting.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved or usable was found, so the playlist is built by expansion, whose
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean currentServicePlaylist;
                Playlist restoredPlaylist = null;

                // True if the service is running and has no playlist or is playing this playlist.
                currentServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                restoredPlaylist = Audio239762_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // As for a loaded playlist, but no save follows, because expandPlaylist asks
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (currentServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hides the spinner whether or not a playlist came back.
                collapseRefreshAction();
            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for a status name that PlaylistStatus does not have; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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

    @Override
    public final void onTrackSelected(int trackIndex) {
        // A negative row index is ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the action as its group id and the row as its item id, which
     * onContextItemSelected reads back. Track info is offered only when the row has an item, and
     * ringtone only when it is enabled and the device has phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row. An item id of -1 or an unknown
     * group goes to the base class. Groups 1 to 3 ask for write-settings access first and storage
     * access next, 4 shares, 6 shows info, 11 to 19 control the cache and the player for the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int groupId = menuItem.getGroupId();
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access the settings screen is shown first; its
                        // result in onActivityResult carries on to the storage step.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem mediaItem = null;

                            mediaItem = playlist.getItem(position);

                            if (mediaItem != null) {
                                // The row's own text is used, not the player's current track.
                                shareText = nowPlayingText(mediaItem);

                                // `nowPlayingText` is empty when the track has neither title nor
                                // media file; the share then names the app.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AnalyticsHelper.getLabel(Audio239762.this, labelResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            // Dialog 3 shows a progress spinner; its onPrepareDialog starts
                            // fetching info for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Download, then play. Only cacheable, non-live items qualify. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent
                        // carries the URI and the autoplay flag.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Download only, with autoplay false, under the same checks as download
                        // and play.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);

                        // Pause acts only when the row is the current track of the playlist the
                        // service is playing.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSameAs(audioPlaylist);

                        // Stop acts under the same condition as pause.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist;
                        boolean reloadList = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        isCurrentPlaylist = playlist.isSameAs(audioPlaylist);

                        // The current track is sought to 0 on the player. For any row the cache
                        // service stores 0 under the track URI, and the list is redrawn when
                        // either happened.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getTrackUri(position), 0);
                            }

                            reloadList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getTrackUri(position), 0);
                                reloadList = true;
                            }
                        }

                        if (reloadList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            if (cacheService != null) {
                                // Removes the cached copy of the row's track, directly through the
                                // bound service or by a DELETE intent when it is not bound.
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DELETE",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Activity type string passed to analytics by the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239762_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names that count as parents of this screen, from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared navigation helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. When access was granted
     * and a sound is pending, the flow continues with the storage permission step; otherwise the
     * pending pair is cleared. Every result is still passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTarget != -1) {
                    setSoundWithPermission(pendingPermission, pendingTarget);
                }
            } else {
                pendingPermission = -1;
                pendingTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current row,
     * or row 0 without a playlist. Pause and stop only send actions to the service. Previous and
     * next drive the service when it plays this playlist; otherwise they only move the local
     * selection and redraw. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View button) {
        int id = -1;

        if (button != null) {
            id = button.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio239762.this,
                            audioService.getClass());
                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio239762.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio239762.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio239762.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio239762.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a stored OFF
                // becomes ONE_TRACK with the "repeating current song" toast.
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list and
     * restores saved state. It then either starts a playlist load, builds the playlist from
     * resources, or waits for a manager job already running, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239762_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(-1);
            View controlsView = musicControlsStub.inflate();

            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        ImageButton button = playButton;

        if (button == null) {
            button = playButton = (ImageButton) findViewById(R.id.play);
        }

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = pauseButton;

        if (button == null) {
            button = pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with the adapter contents, so
        // item changes do not relayout the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = AnalyticsHelper.getLabelResId(this);
        }

        // True if track info was being shown or loaded before the activity was recreated.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was running or the info dialog was open before recreation; in that
            // case the playlist load below is forced.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only a fresh start may auto-play the first track; a recreated screen never does.
        needsInitialLoad = (savedInstanceState == null);

        // With no manager job running, expandable playlists are loaded through the manager, with 0
        // forcing a reload when track info was pending. Other playlists are built right here from
        // the four resource arrays.
        if (!Audio239762_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239762_track_types, R.array.Audio239762_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long refreshInterval;

                if (showingTrackInfo || trackInfoPending) {
                    refreshInterval = 0;
                } else {
                    refreshInterval = 86400000L;
                }

                requestPlaylistLoad(refreshInterval);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as in expandPlaylist, so both ways of building give playlists with the
                // same identity.
                builder.id = "Audio239762/playlist_721988_647135_239762";
                builder = builder.fromResources(this, R.array.Audio239762_track_files,
                        R.array.Audio239762_track_titles, R.array.Audio239762_track_descriptions,
                        R.array.Audio239762_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // A manager job is already running, and its broadcast will deliver the playlist; on a
            // fresh start the flags are worked out again, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239762_track_types, R.array.Audio239762_track_files);
            }

            if (Audio239762_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content layout.
        AdManager.loadBanner(this, contentAdLayout);


        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, whose view is kept in
     * trackInfoView; OK and cancel both clear showingTrackInfo. Id 3 is an indeterminate "getting
     * track info" spinner. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Context context = this;
        Dialog dialog;

        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info,
                        null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(context)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                dialog = trackInfoDialog;
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(context);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running fetch and forgets the item.
                        // removeDialog makes the next showDialog(3) build a new dialog.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2 it fills each section from the stored fields, and hides a section's heading, line
     * and text when its value is empty. For id 3 it starts the fetch that fits the item. The title
     * falls back to the "no title" string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            TextView tv;

            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout through post; this
                        // happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);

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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams have their info fetched from the stream URL unless this URL is the
                // last bad one. In that case showTrackInfo runs at once with the shared empty
                // result, which shows title and description only.
                if (item.type.isLiveStream()) {
                    // Getting info for a Shoutcast stream
                    if (isNotLastBadStream(item.uri)) {
                        trackInfoItem = item;
                        FetchSource.FetchListener infoTaskListener = new Audio239762FetchListener(this, item);
                        FetchSource infoTask = new FetchSource(infoTaskListener);
                        infoLoadTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadedResult.empty());
                    }
                } else {
                    // Getting info for an asset or file
                    trackInfoItem = item;
                    MetadataCallback infoTaskListener = new Audio239762MetadataCallback(this, item);

                    // Assets are read through a file descriptor from the app's assets; other items
                    // are read from their URI by a file task.
                    if (item.isAsset()) {
                        MetadataTask infoTask = new MetadataTask(infoTaskListener);
                        infoLoadTask = infoTask;

                        try {
                            String mediaFile = item.uri;
                            String mediaFileFolder = playlist.folder;

                            // A non-empty playlist folder is prefixed: folder "music" and URI
                            // "a.mp3" open "music/a.mp3".
                            if (mediaFileFolder != null && !"".equals(mediaFileFolder)) {
                                mediaFile = mediaFileFolder + "/" + mediaFile;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(mediaFile);
                            infoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio239762FallbackRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask infoTask = new FileTrackInfoTask(infoTaskListener);
                        infoLoadTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch; an error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio239762ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the item and service references, so a late task
     * callback finds nothing pending.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Keeps the share item in the toolbar with its icon, or removes it. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Goto-current-track always shows the "no current track" toast. Refresh saves the scroll row
     * and starts an expansion. Repeat items need a playlist. Shuffle items leave handled false, so
     * they also reach the base class. Share builds its text from the player, the local current
     * item, or the app label, in that order. Stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.share) {
            String shareText = "";

            // With a track loaded in the player, the share text is its now-playing text, unless
            // that is empty or the "no track" string, followed by its URI when shareable.
            if (audioService != null && audioService.hasTrack()) {
                String currentTrackName = audioService.getNowPlayingText();

                if (currentTrackName != null &&
                        currentTrackName.length() > 0 &&
                        !currentTrackName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTrackName);
                }

                // See if we can add the current URI
                AudioItem mediaItem = audioService.getCurrentItem();

                if (mediaItem != null && mediaItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += mediaItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a player track, the local current row is used through nowPlayingText.
                shareText = nowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AnalyticsHelper.getLabel(this, labelResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, Audio239762.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the list position and the playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the stored modes, each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem whichItem;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                shuffleMode = loadShuffleMode();
                whichItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (whichItem != null) {
                    whichItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                repeatMode = loadRepeatMode();

                int whichItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        whichItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        whichItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItemId = R.id.repeat_mode_all;
                        break;
                }

                whichItem = subMenu.findItem(whichItemId);

                if (whichItem != null) {
                    whichItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithPermission. The sound is set
     * only when the first result is granted, and the pending pair is cleared in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTarget, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTarget, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTarget, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermission = -1;
        pendingTarget = -1;
    }

    /**
     * Only expandable playlists are affected. The ad is refreshed; an EXPANDED status expands
     * again, a SAVED status reloads the file when older than a day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio239762_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Records that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is captured only
     * while the info dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service once, registers the player, ringtone and
     * playlist manager receivers unless already registered, and refreshes the seek bar. Each
     * registration here has a matching unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still on its way.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR");
            // Broadcasts reach these receivers only when their actions match; each filter also
            // carries the default category.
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
            IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * The seek bar is looked up on every call, because onStop clears the field. It is enabled only
     * when the service plays this playlist; then its range, position, times and title come from
     * the service, and the one-second progress loop starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when no view is cached; playTrack and onStop clear
                    // the cache to force it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds the player, unregisters the three receivers, drops cached views and
     * hides the spinner. Clearing seekBar also ends the progress loop at its next tick.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio239762_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;

        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * -1 means the palette gave no colour, and the controls bar keeps its background; text colours
     * are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout holds the list, the music controls stub and the ad area that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
