package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus. Most fields below are touched only on the main thread;
 * lastBadStreamUri is the one marked volatile.
 */
public class Audio239807 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.PlaylistItemListener, AudioListAdapter.TrackContextMenuListener {
	// static final
	public static final String					PREFS_NAME			= "com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity";
	/**
	 * Builds the lowercase string "audio_event" from its two parts.
	 */
	private static String getEventName(){
		StringBuilder b = new StringBuilder();
		b.append("Audio");
		b.append("_event");
		return b.toString().toLowerCase();
	}

	/**
	 * These values serve two purposes. They are the group ids of the track context menu items, and
	 * requestStorageAndSet passes the ringtone, notification and alarm values on as runtime
	 * permission request codes, so onRequestPermissionsResult can switch on them.
	 */
	private static final int					CONTEXT_MENU_RINGTONE			= 1;
	private static final int					CONTEXT_MENU_NOTIFICATION		= 2;
	private static final int					CONTEXT_MENU_ALARM				= 3;
	private static final int					CONTEXT_MENU_SHARE				= 4;
	private static final int					CONTEXT_MENU_TRACK_INFO			= 6;
	private static final int					CONTEXT_MENU_DOWNLOAD_PLAY		= 11;
	private static final int					CONTEXT_MENU_DOWNLOAD			= 12;
	private static final int					CONTEXT_MENU_DOWNLOAD_CANCEL	= 13;
	private static final int					CONTEXT_MENU_CACHE_PLAY			= 14;
	private static final int					CONTEXT_MENU_CACHE_STREAM		= 15;
	private static final int					CONTEXT_MENU_TOGGLE_PLAYBACK	= 16;
	private static final int					CONTEXT_MENU_STOP				= 17;
	private static final int					CONTEXT_MENU_RESET_POSITION		= 18;
	private static final int					CONTEXT_MENU_DISCARD_AUDIO		= 19;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
	 * showDialog is called.
	 */
	static final int					DIALOG_TRACK_INFO				= 2;
	static final int					DIALOG_GET_TRACK_INFO			= 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * carries on with the pending action.
	 */
	private static final int					CODE_WRITE_SETTINGS_PERMISSION	= 50;
	
	/**
	 * Extra keys read by SetRingtoneService: the AudioItem to use, the playlist folder, and the
	 * RingtoneManager type.
	 */
	private static final String					INTENT_BUNDLE_AUDIO_ITEM		= "com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_ITEM";
	private static final String					INTENT_BUNDLE_FOLDER_NAME		= "com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.AUDIO_FOLDER";
	private static final String					INTENT_BUNDLE_RINGTONE_TYPE		= "com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_TYPE";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate. KEY_LIST_INDEX is the
	 * exception: it lives in the activity's own preferences and holds the list scroll position.
	 */
	private static final String					KEY_LOADED_PLAYLIST_TYPE		= "PlaylistIsExpandable";
	private static final String					KEY_LIST_INDEX					= "listIndex";
	private static final String					KEY_STATUS_TEXT					= "StatusText";
	
	/**
	 * Track-info dialog state kept across recreation. A saved KEY_TRACK parcel means a fetch was
	 * still running when the activity went away.
	 */
	private static final String					KEY_SHOWING_TRACK_INFO			= "ShowingTrackInfo";
	private static final String					KEY_HTML						= "LastBad7Html";
	private static final String					KEY_TRACK						= "GettingTrackInfo";
	
	// track info stuff
	private static final String					KEY_TRACK_INFO_TITLE			= "TrackInfoTitle";
	private static final String					KEY_TRACK_INFO_ALBUM			= "TrackInfoAlbum";
	private static final String					KEY_TRACK_INFO_ARTIST			= "TrackInfoArtist";
	private static final String					KEY_TRACK_INFO_YEAR				= "TrackInfoYear";
	private static final String					KEY_TRACK_INFO_SHOUTCAST		= "TrackInfoShoutcast";
	private static final String					KEY_TRACK_INFO_DESC				= "TrackInfoDescription";
	private static final String					KEY_TRACK_INFO_SCROLL			= "TrackInfoScrollY";
	
	private static final String					KEY_SPINNER_ACTIVE				= "StartProgressWhenActionReady";
	private static final String					KEY_NEED_EXPANDER_ACTION		= "NeedRefreshAction";
	
	// non-final members
	int											labelResId						= -1;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists, so it can be saved
	 * in the Bundle and compared with the no_track string by the broadcast receiver.
	 */
	private String								statusText;
	private CacheSyncTask						cacheSyncTask;
	
	// track info stuff
	private View								trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog copies them
	 * into the views, and the Bundle carries them across recreation.
	 */
	int											trackInfoScrollY;
	String										trackInfoTitle;
	String										trackInfoAlbum;
	String										trackInfoArtist;
	String										trackInfoYear;
	String										trackInfoShoutcast;
	String										trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set from the context menu before
	 * DIALOG_GET_TRACK_INFO is shown, and cleared when the result arrives, on cancel, on an asset
	 * open failure and in onDestroy.
	 */
	AudioItem									pendingTrack;
	/**
	 * The running fetch. The progress dialog's cancel listener and onDestroy cancel it through
	 * this field.
	 */
	TrackInfoTask								trackInfoTask;
	/**
	 * Compared by isNotLastBadStream to decide whether a live stream is fetched again; it is saved
	 * and restored under KEY_HTML.
	 */
	volatile String								lastBadStreamUri;
	
	// protected members
	protected RecyclerView						recyclerView;
	protected LinearLayoutManager				layoutManager;
	
	// static members
	private static boolean						firstLaunch			= true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable uses
	 * it.
	 */
	private static NavigationHelper				parentChecker		= new NavigationHelper();
	
	// private variables
	private Playlist							playlist;
	private CacheStore							cacheProbe;
	
	/**
	 * Remembers which context-menu action and which track are waiting on a permission dialog or
	 * the write-settings screen, because the result callbacks carry only a request code. A value
	 * of -1 means nothing is pending, and each outcome path resets both fields.
	 */
	private int									pendingRequestCode	= -1;
	private int									pendingTrackIndex	= -1;
	
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType							playerType			= PlayerType.STREAM;
	private SeekBar								seekBar;
	private TextView							totalTimeView;
	private TextView							currentTimeView;
	private TextView							titleView;
	private ImageButton							playButton;
	private ImageButton							pauseButton;
	private Toast								toast				= null;
	/**
	 * Both tints are overwritten by applyToolbarColor, which onCreate calls before any icon is
	 * tinted.
	 */
	private int									primaryColor		= -536870913;
	private int									secondaryColor		= -536870913;
	private int									toolbarColor;
	/**
	 * serviceStarted is set as soon as a bind is requested and serviceBound only once the
	 * connection arrives. onStop unbinds if either one is set, so a bind that is still in flight
	 * is also released.
	 */
	private boolean								serviceBound		= false;
	private boolean								serviceStarted		= false;
	private boolean								allowRingtone		= true;
	private boolean								allowNotification	= true;
	private boolean								allowAlarm			= true;
	private boolean								allowShare			= true;
	private boolean								allowShareMenu		= true;
	private boolean								blinkVisible		= false;
	/**
	 * True when the track resources need expanding through the playlist manager; this decides the
	 * refresh menu item, saving in onStop and reloading in onRestart.
	 */
	private boolean								playlistExpandable;
	/**
	 * True only on a launch with no saved state. Whichever of setupTrackList and
	 * onServiceConnected first has both a playlist and a bound service starts track 0 and clears
	 * it.
	 */
	private boolean								needsInitialLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean								retainingConfig;
	/**
	 * Asks for the refresh spinner to start once the refresh menu item exists; it is saved across
	 * recreation.
	 */
	private boolean								startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; when it is false, onCreateOptionsMenu removes
	 * that item.
	 */
	private boolean								needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the item, and null again when the refresh action is not
	 * wanted.
	 */
	private MenuItem							refreshMenuItem;
	
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean										showingTrackInfo;
	
	/**
	 * Created during construction, so it posts to the main thread's Looper; the track-info result
	 * and error runnables use it to reach the UI thread.
	 */
	private final Handler						handler				= new Handler();
	private int									displayRotation		= -1;
	
	// member objects
	private AudioService						audioService;
	private AudioCacheService					cacheService;
	private boolean								cacheBound;
	private SetRingtoneReceiver					ringtoneReceiver;
	private AudioServiceReceiver				audioServiceReceiver;
	private PlaylistManagerReceiver				playlistReceiver;
	
	// private objects
	private BlinkScheduler						blinker				= new BlinkScheduler(new Runnable() {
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
	 * Connection for AudioService. The binder carries a reference to the service object, so the
	 * activity calls the service directly instead of sending messages.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; serviceRef.get() yields the running service
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// the service might have just been spun up in preparation;
			// in that case, get the seekbar caught up
			updateSeekBar();
			
			// Connecting to a service that is already paused starts the blink straight away, since
			// no Paused state broadcast will arrive for this new binding.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// if we just created the service, we need to set the playlist
			// and possibly start playback
			if (playlist != null && audioService != null) {
				// A service with no playlist, or an empty one, takes the activity's playlist;
				// retries are reset and autoplay is switched off so that nothing starts on its
				// own.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A fresh launch with no saved state auto-plays the first track only once, and
				// only after the service is bound, because playTrack needs audioService. As in
				// setupTrackList, only a stopped service, or one paused on another playlist, is
				// started.
				if (needsInitialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

			// ensure that the icons reflect the current state
			Playlist.ShuffleMode mode = loadShuffleMode();
			updateShuffleIcon(mode);

			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIcon(repeatMode);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays in place until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for the cache service. Once it is bound, the context-menu download, cancel, reset
	 * and discard actions call it directly instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder) rawBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			
			// load the stored cache state
			cacheService.setCurrentCache("Audio239807_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheProbe is dropped along with the binding.
			cacheBound = false;
			cacheProbe = null;
		}
	};
	
	/**
	 * Polls the service every 1000 ms while it is playing, moving the seek bar and the
	 * current-time text. It reposts itself only while isPlaying() is true, so the loop ends by
	 * itself on pause or stop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curPos = audioService.getCurrentPosition();
					
					// A position of -1 means the service has no position to report; the time text
					// then shows "0:00".
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormat.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the share text for a track. With no title the text falls back to the URI alone.
	 * Otherwise it is title plus "(artist, album, year)" using only the non-empty parts, then the
	 * URI if it is shareable. Example: title "A", album "B", year "1999", no artist gives "A (B,
	 * 1999)". A null track, or one with neither title nor URI, yields "".
	 */
	private String describeTrack(AudioItem track) {
		String s = "";
		
		if (track != null) {
			if (track.title == null || track.title.length() == 0) {
				if (track.uri != null && track.uri.length() > 0) {
					s = track.uri;
				}
			} else {
				s = track.title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					
					if (hasArtist) {
						s += artist;
						
						if (hasAlbum) {
							s += ", " + album;
						}
						
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					
					s += ")";
				}
				
				if (track.hasShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					
					s += track.uri;
				}
			}
		}
		
		// Non-empty text is wrapped in the listening_to format string. Empty text stays empty, so
		// callers can fall back to the activity label.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
	/**
	 * Second step of the set-sound chain, after the write-settings check. When
	 * WRITE_EXTERNAL_STORAGE is missing it saves the pending action and either shows a rationale
	 * dialog first or requests the permission at once; the answer arrives in
	 * onRequestPermissionsResult with requestCode as its code. When the permission is already
	 * granted it applies the sound immediately.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		Activity activity = this;
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Saved before any dialog, because the positive button requests the permission with
			// pendingRequestCode, and onRequestPermissionsResult reads pendingTrackIndex to know
			// which track to use.
			pendingRequestCode = requestCode;
			pendingTrackIndex = trackIndex;
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Only OK goes on to the system permission prompt; the request
									// code is still the context menu constant.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio239807.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// Cancel and any other button drop the pending action, so a
									// later result cannot apply it.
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				
			} else {
				
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held. Only the three sound codes act here, and any other code
			// just clears the pending state.
			switch (requestCode) {
				case CONTEXT_MENU_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing on the maximum
	 * age it accepts. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * the second of these makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.LOAD", null, this, Audio239807_PlaylistManager.class);
		
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
			"Audio239807_playlist.json"
		);
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds
		);
		
		startService(intent);
	}
	
	
	/**
	 * Called by the track-info fetch callbacks with the fetched result. The task and pending track
	 * are cleared at once; the dialog work is posted to the handler so it runs on the main thread
	 * whatever thread called in. The title gets the stream's song title beneath it, and the stream
	 * block lists status, listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(AudioItem track, LoadedResult result) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(Audio239807.DIALOG_GET_TRACK_INFO);
					
					// A null result, or the object LoadedResult.empty() returns (compared by
					// reference), gives a plain title and an empty stream section, which
					// onPrepareDialog then hides.
					if (result == null || result == LoadedResult.empty()) {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						
						if (result.getSongTitle().length() > 0) {
							// Example: title "Radio" with song "Tune" gives "Radio", two line
							// separators, then "Tune" in the title view.
							trackInfoTitle = track.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						
						StringBuilder b = new StringBuilder();
						// Any non-zero status counts as online.
						b.append(result.status != 0 ? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline))
						 .append(newline)
						 .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
						 .append(newline)
						 .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
						 .append(newline)
						 .append(getString(R.string.metadata_max_listeners, result.maxListeners))
						 .append(newline)
						 .append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = b.toString();
					}
					
					// Artist, album and year are cleared so that values from an earlier track do
					// not show, and the scroll is reset so the new info opens at its top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					// showDialog runs onPrepareDialog, which copies these fields into the dialog
					// views.
					Audio239807.this.showDialog(DIALOG_TRACK_INFO);
					
					// Result is not used. The call leaves lastBadStreamUri unchanged.
					isNotLastBadStream(track.uri);
				}
			});
		}
	}
	
	/**
	 * The active SHUFFLE state is tinted with primaryColor and keeps the current drawable;
	 * SEQUENTIAL and any other mode reset the drawable and use the dimmer secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both the activity playlist and the service playlist, redraws the
	 * list, updates the icon and saves the mode under PLAYLIST_MODE. The saved value is what
	 * onClick and onPrepareOptionsMenu read back, so it must be written on every change. A null or
	 * empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
			
			// avoid shuffling the same order twice
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		// Rows are redrawn because shuffling changes their order or numbering as the adapter shows
		// them.
		if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so a loadShuffleMode call straight after this
				// sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and any unknown mode go back to the plain
	 * drawable with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a repeat mode to the service, if bound, and to the activity playlist, then updates
	 * the icon and saves it under REPEAT_MODE for loadRepeatMode to read. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The same listener receives both buttons, so it has to switch on which; dismissing the dialog
	 * without a button goes only to cancelListener.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(question)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * The pause button shows only when the service is playing this activity's playlist; otherwise
	 * the play button shows, so exactly one of the two is visible. Both views are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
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
	 * Called by the track-info helpers before the info dialog shows: new info opens at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Treats the string the cache service holds for uri as a file path and checks that the file
	 * exists. It returns false when the cache service is not bound or the uri is null or empty.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getString(uri)).exists();
	}

	/**
	 * A null URI never counts as new. Any value other than lastBadStreamUri does, including the
	 * first one while lastBadStreamUri is still null.
	 */
	private boolean isNotLastBadStream(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}
	
	/**
	 * First step of the set-sound chain when the app may not yet modify system settings. It saves
	 * the pending action and asks for confirmation. OK opens the system write-settings screen for
	 * this package; when that screen returns, onActivityResult checks again and continues with
	 * requestStorageAndSet.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package name in this URI must be the app's own, or the
								// settings screen opens for a different app.
								intent.setData(Uri.parse("package:com.ValvaTro.Mp3.Rohman.YaRohman.Full"));
								startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Gives a newly loaded or expanded playlist to the service while trying to keep the track the
	 * service is on. If the service holds a different playlist that is not the same as
	 * newPlaylist, nothing changes. With no service playlist, the new one is set as it is.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.checkState();
				
				// Skipped when the service playlist equals the activity's current playlist; in
				// that case only the player state is copied over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// keep the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's current index is used as it is while it still points
					// at the service's current item. Otherwise the current item is searched for in
					// newPlaylist, first as an item and then by URI; a missing item leaves -1, and
					// that index is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes over the service's playback state so rows and saved state
				// show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Reuses a single Toast, changing its text, rather than creating one per message. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets primaryColor and secondaryColor and tints the controls with them. Color.WHITE stands
	 * for use the toolbar theme's text color, taken from the toolbar_theme attribute; if that
	 * attribute does not resolve, primaryColor keeps its previous value. Buttons, title and times
	 * get primaryColor; shuffle and repeat start with secondaryColor until their update methods
	 * tint an active state.
	 */
	private void applyToolbarColor(int color) {
		
		if (color == Color.WHITE) {
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (id != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
			}
		} else {
			primaryColor = color;
		}
		
		// Without a toolbar theme the inactive color stays equal to primaryColor, so active and
		// inactive icons look the same.
		secondaryColor = primaryColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (id != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, id), primaryColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView songName = (TextView) findViewById(R.id.track_title);
		if (songName != null){
			songName.setTextColor(primaryColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null){
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView) findViewById(R.id.next);
		
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null){
			totalTime.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Checks that external storage is mounted, that a playlist exists, that the index is valid and
	 * that the track is not a live stream, and shows a long toast naming the reason for the first
	 * check that fails. Otherwise it starts SetRingtoneService with the item, playlist folder and
	 * type; the outcome returns as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		
		if (externalStorageAvailable) {
			AudioItem mediaItem = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					mediaItem = playlist.getItem(trackIndex);
				}
				
				if (mediaItem != null) {
					// Live streams are refused, and the toast names the sound type from
					// getSoundTypeName.
					if (mediaItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)
							),
							Toast.LENGTH_LONG
						).show();
					} else {
						if (isWifiOnlyDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(INTENT_BUNDLE_AUDIO_ITEM, mediaItem);
							intent.putExtra(INTENT_BUNDLE_FOLDER_NAME, playlist.folder);
							intent.putExtra(INTENT_BUNDLE_RINGTONE_TYPE, ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}
	
	/**
	 * The view is looked up once and cached; onStop does not clear it.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Makes index current in the activity playlist, then, if the adapter has an item there and the
	 * service is bound, gives the service this playlist and sends its play action with
	 * TRACK_INDEX. With no service, only the local index moves.
	 */
	private void playTrack(int index){
		// set the current track
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist; a null item or a missing adapter
		// stops playback from starting.
		AudioItem newItem = (adapter != null) ? 
				adapter.getItem(index) : null;
		
		if (newItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar, which only sets the title when
			// titleView is null, fetch the new now-playing text.
			titleView = null;
			
			// When no binding exists yet, the same play intent is used to bind, and
			// onServiceConnected catches up the seek bar; when bound, the seek bar is refreshed
			// right away.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			} 
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	
	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value; callers pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundTypeName;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return soundTypeName;
	}
	
	/**
	 * statusText is updated before the view lookup, so the text is still saved when the layout has
	 * no title view.
	 */
	private void setTrackTitle(String title) {
		
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Starts the playlist manager expanding the playlist from the resource arrays, saving the
	 * result afterwards, and starts the refresh spinner. Before that it registers a playlist with
	 * the manager that carries only the id, source, modes and activity class. The result comes
	 * back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio239807_PlaylistManager.class
		);
		
		// Same id as the resource-built playlist in onCreate.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.id = "Audio239807/playlist_721988_647135_239807";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		
		Audio239807_PlaylistManager.setCurrentPlaylist(builder.build());
	
		
		// The four arrays are passed as resource ids, not contents; the manager reads them itself.
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio239807_track_files
		);
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio239807_track_titles
		);
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio239807_track_descriptions
		);
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio239807_track_types
		);
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
			"Audio239807_playlist.json"
		);
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		
		startService(intent);
		
		// Shows progress now, or once the menu item exists if the menu has not been created yet.
		startRefreshSpinner();
	}
	
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * position saved by saveListPosition (0 when none). On a fresh launch with a bound service it
	 * also starts track 0 if the service is stopped, or paused on some other playlist.
	 */
	private void setupTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio239807
				);
				
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// getPreferences is this activity's private file, separate from the PREFS_NAME file
			// that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int currentIndex = prefs.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(currentIndex);
				}
			}

			// needsInitialLoad is cleared whether or not playback started, so the autoplay check
			// happens only once.
			if (needsInitialLoad && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean alreadyPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()){
					playTrack(0);
				} else if (audioService.isPaused() && !alreadyPlaylist){
					playTrack(0);
				}
				
				needsInitialLoad = false;
			}
		}
	}
	
	/**
	 * Reads REPEAT_MODE from the PREFS_NAME preferences, with OFF when nothing is stored. The
	 * fallbacks to the playlist, then the service, then OFF apply only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()
			));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Saves the first fully visible row, the playlist's player state and its current index in the
	 * activity preferences. It runs from onPause and before a manual refresh, so setupTrackList
	 * can scroll back to the row afterwards.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example in an empty list; position 0 is stored
			// instead.
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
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
	 * True only when the service is bound and holds a playlist that isSameAs this one. It decides
	 * whether broadcasts, seeking and previous/next act on the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Reads PLAYLIST_MODE from the PREFS_NAME preferences, with SEQUENTIAL when nothing is stored.
	 * The fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()
			));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * From API 23 this asks Settings.System.canWrite; on older versions the permission is granted
	 * at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private boolean isWifiOnlyDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Null checks guard the blinker field.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Stopping also forces the time visible, so a blink stopped halfway does not leave it hidden.
	 * Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Expands the refresh item's action view at once when the menu exists. Otherwise it records
	 * the request, and onCreateOptionsMenu starts the spinner when the item appears.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Finds the seek bar again on every call, since onStop drops it. It is enabled only while the
	 * service plays this playlist; then max, position, total time and the user-drag listener are
	 * set and, if playing, the progress poll is started. Any other case leaves it disabled.
	 */
	private void updateSeekBar() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null){
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is filled from the service only when no title view is cached,
					// which happens after onStop or playTrack cleared it.
					if ( titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// A position of -1 resets both the bar and the time text to zero.
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormat.format(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					
					// A new poll is posted on each call while playing, so each call while playing
					// adds another poll loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on every call. Only drags by the user seek, and only
				// when this playlist is still the one playing; the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager's current playlist is set before the SAVE intent, since the service saves
	 * whatever playlist is registered there.
	 */
	private void savePlaylist(){
		Intent intent = new Intent(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.action.SAVE",
			null,
			this,
			Audio239807_PlaylistManager.class
		);
		
		intent.putExtra(
			"com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.FILENAME",
			"Audio239807_playlist.json"
		);
		Audio239807_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Negative positions, such as a row not in the adapter, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each item gets the action constant as its group id and the track position as its item id;
	 * onContextItemSelected decodes them the same way. Nothing is added for an invalid position,
	 * and track info is offered only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);

				// Track info is offered only when the row has a track, so its header can show the
				// title.
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (allowRingtone && isWifiOnlyDevice()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (allowNotification) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (allowAlarm) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (allowShare) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio239807_activity_title);
	}

	/**
	 * Returns the fixed type name "Audio".
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		StringBuilder b = new StringBuilder();

		b.append("Audio");
		return b.toString();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Passes the "material" key to the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed and an action is pending, the
	 * chain continues to the storage step; if not, the pending action is dropped. Example:
	 * ringtone on track 4 goes requestWriteSettingsAndSet(1, 4), then the settings screen, then
	 * requestStorageAndSet(1, 4), then setAsSound(4, TYPE_RINGTONE).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop do nothing until the service is bound.
	 * Previous and next go to the service only when it is playing this playlist, and otherwise
	 * move the local current index without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				// start playback
				if (audioService != null) {
					// Play gives this playlist to the service and starts the playlist's current
					// index, or 0 with no playlist, without turning off autoplay.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);

					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				
				// When another playlist is playing, only the highlighted row moves.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.next) {
				
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.indicator_shuffle) {

				Playlist.ShuffleMode mode = loadShuffleMode();

				// The saved mode, not the playlist, decides the toggle, so the icon and the
				// behaviour stay in step across restarts.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode mode = loadRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (mode) {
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

	/**
	 * Decodes a context menu item: the item id is the track index and the group id is the action,
	 * as set by onCreateTrackContextMenu. Index -1 and unknown groups go to the superclass, whose
	 * answer is returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// Example: "Alarm" on row 2 arrives with item id 2 and group id CONTEXT_MENU_ALARM.
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				
			case CONTEXT_MENU_RINGTONE:
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStorageAndSet(CONTEXT_MENU_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsAndSet(CONTEXT_MENU_RINGTONE, trackIndex);
					}
				}
				
				break;
				
			case CONTEXT_MENU_NOTIFICATION:
				if (allowNotification) {
					if (canWriteSettings()) {
						requestStorageAndSet(CONTEXT_MENU_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsAndSet(CONTEXT_MENU_NOTIFICATION, trackIndex);
					}
				}
				
				break;
				
			case CONTEXT_MENU_ALARM:
				if (allowAlarm) {
					if (canWriteSettings()) {
						requestStorageAndSet(CONTEXT_MENU_ALARM, trackIndex);
					} else {
						requestWriteSettingsAndSet(CONTEXT_MENU_ALARM, trackIndex);
					}
				}
				
				break;
				
			// Sharing uses describeTrack and falls back to the activity label when the track has
			// neither title nor URI.
			case CONTEXT_MENU_SHARE: {
				if (allowShare) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							String itemDescription = describeTrack(audioItem);
						
							// An empty description means the track has no title and no URI.
							if (itemDescription.length() == 0) {
								itemDescription = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, labelResId));
							}
						
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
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
			}

			// Only records the track and shows the progress dialog; onPrepareDialog chooses and
			// starts the fetch.
			case CONTEXT_MENU_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrack = selectedItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				
				break;
			}
			
			// Downloads through the bound cache service when possible, otherwise through a
			// DOWNLOAD intent; each path asks for playback once the download completes. The last
			// argument of requestDownload matches the AUTOPLAY extra of the fallback intent, true
			// here and false for a plain download. Live streams and tracks that are not cacheable
			// are skipped.
			case CONTEXT_MENU_DOWNLOAD_PLAY: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					
					if (track != null && track.isCacheable() && !track.type.isLiveStream()){
						if (cacheService != null) {
							cacheService.requestDownload(track.uri, false, true);
						} else {
							Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(),
								AudioCacheService.class);
							
							intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", track.uri);
							intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", true);
							
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				
				break;
			}
				
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
						
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(track.uri, false, false);
						} else {
							Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(),
								AudioCacheService.class);
							
							intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", track.uri);
							intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
			
			// Cancelling needs the bound cache service; with no binding this action does nothing.
			case CONTEXT_MENU_DOWNLOAD_CANCEL: {
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				
				break;
			}

			case CONTEXT_MENU_CACHE_PLAY:{
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
				
			case CONTEXT_MENU_CACHE_STREAM: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_TOGGLE_PLAYBACK: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				
				break;
			}
			
			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				break;
			}
			
			// For the current track that is playing, the service seeks to 0; for any track, the
			// stored position under its URI is set to 0 when the cache service is bound. The list
			// is redrawn only if something changed.
			case CONTEXT_MENU_RESET_POSITION: {
				if (audioService != null && playlist != null) {
					boolean neededRefresh;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.putInt(playlist.getTrackUri(trackIndex), 0);
						}
						
						neededRefresh = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getTrackUri(trackIndex), 0);
						neededRefresh = true;
					} else {
						neededRefresh = false;
					}
					
					if (neededRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}
			
			case CONTEXT_MENU_DISCARD_AUDIO: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCache.action.DELETE", null, 
								getApplicationContext(),
								AudioCacheService.class);
							
							intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", track.uri);
							
							startService(intent);
						}
					}
				}
				
				break;
			}
				
			// Unknown groups are handed to the superclass.
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved track-info and menu
	 * state, and gets the playlist. If the manager is not busy, an expandable playlist is loaded
	 * asynchronously and any other playlist is built from resources at once; if it is busy, only
	 * the flags and spinner are restored. It ends by sending volume keys to the music stream,
	 * loading the banner and applying the default tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio239807_activity_title);

		ViewStub musicLayout = (ViewStub) findViewById(R.id.music_controls);
		if (musicLayout != null) {
			musicLayout.setLayoutResource(R.layout.music_controls);
			
			// With View.NO_ID the inflated layout keeps the id from its own root instead of taking
			// the stub's id.
			musicLayout.setInflatedId(View.NO_ID);
			
			View inflatedView = musicLayout.inflate();
			if (inflatedView == null) {
				musicLayout.setVisibility(View.GONE);
			}
		}
		
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; without it this call throws a
		// NullPointerException.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the label resource has not been resolved yet; a value set earlier is kept.
		if (labelResId == -1) {
			labelResId = AnalyticsHelper.getLabelResId(this);

		}
		
		boolean gettingTrackInfo = false;
		
		// Restored here because a managed dialog that was showing is re-created by the framework
		// after onCreate, and onPrepareDialog reads these fields.
		if (savedInstanceState != null) {
			// restore track info stuff
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadStreamUri = savedInstanceState.getString(KEY_HTML);
			
			pendingTrack = savedInstanceState.getParcelable(KEY_TRACK);
			// A saved pending track means a fetch was cut short. When the framework restores the
			// progress dialog, onPrepareDialog runs again and restarts the fetch with this track.
			gettingTrackInfo = pendingTrack != null;
			
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);
			
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_SPINNER_ACTIVE);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_EXPANDER_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_LOADED_PLAYLIST_TYPE);
		}
		
		// Autoplay of track 0 happens only on a launch without saved state, never after a
		// rotation.
		needsInitialLoad = savedInstanceState == null;
		
		// When the manager is already loading or expanding, this activity waits for its broadcast
		// instead of starting another load.
		if (!Audio239807_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio239807_track_types,
				R.array.Audio239807_track_files
			);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// reload right away when track info was in progress
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.id = "Audio239807/playlist_721988_647135_239807";
				Playlist.PlaylistBuilder loaded = builder.fromResources(
					this,
					R.array.Audio239807_track_files,
					R.array.Audio239807_track_titles,
					R.array.Audio239807_track_descriptions,
					R.array.Audio239807_track_types
				);
				
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.activityClassName = getClass().getName();
				
				playlist = loaded.build();
				
				setupTrackList();
			}
		} else {
			// Only a fresh launch works out expandability again; after recreation the value
			// restored from the Bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio239807_track_types,
					R.array.Audio239807_track_files
				);

				needRefreshAction = playlistExpandable;
			}
			
			if (Audio239807_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// ensure we can tint UI elements
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * DIALOG_TRACK_INFO gets a fresh info view, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clear showingTrackInfo. DIALOG_GET_TRACK_INFO is an
	 * indeterminate progress dialog whose cancel stops the fetch. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater li = LayoutInflater.from(this);

			// Inflated without a parent because the dialog supplies the container.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}

				})
				.create();

			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);

			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Back or an outside tap stops the fetch. removeDialog discards the dialog, so the
			// framework does not restore it after recreation.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// stop fetching track info if the user cancels
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingTrack = null;
						
						removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Shows share as an always-visible action, or removes it. Keeps refresh only when
	 * needRefreshAction is set, and then starts a spinner that was requested before the item
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (allowShareMenu) {

			MenuItem item = menu.findItem(R.id.share);

			if (item!= null)   {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// This is where a deferred startRefreshSpinner finally runs, once refreshMenuItem is
		// available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The running fetch is cancelled and the pending track dropped, so nothing refers to the
	 * destroyed activity afterwards; the service binding itself ends in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrack = null;
	
		audioService = null;
		
	}

	/**
	 * Handles the options menu. Most branches mark the item as handled; any result still false
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		// This item always answers with the no_current_track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			result = true;
		} else if (id == R.id.refresh) {
			// refresh
			saveListPosition();
			
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			
			result = true;
		} else if (id == R.id.repeat_mode_all) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				
				result = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				
				result = true;
			}
		} else if (id == R.id.share) {
			// Sharing prefers the service's now-playing text (skipping the no_track placeholder)
			// plus its item's shareable URI. With no track in the service it uses the playlist's
			// current track, and as a last resort the activity label.
			String itemDescription = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {			
					itemDescription = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					
					itemDescription += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemDescription = describeTrack(playlist.getCurrentItem());
			}
			
			// Reached when neither source produced text, so the share always carries something.
			if (itemDescription.length() == 0) {
				itemDescription = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, labelResId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
			startActivity(intent);
			
			result = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			
			// stop
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			result = true;
		}
		
		return result ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position whenever the activity leaves the foreground, so a later
	 * setupTrackList can scroll back to it.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		
		saveListPosition();
		
		retainingConfig = false;
	}

	/**
	 * Fills the dialogs before each showing. For track info, each section's heading, divider and
	 * text show only when its value is non-empty. For the progress dialog, it starts the fetch
	 * that suits the pending track: stream metadata for live streams, asset metadata for bundled
	 * files, file metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog ){
		super.onPrepareDialog(id, dialog);
		
		if ( id == DIALOG_TRACK_INFO ) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view;
				
				view = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (view != null) {
					// A null or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) { 
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				// The same three-view pattern repeats for artist, album, year, stream info and
				// description.
				View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View line =  (View)trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				heading = (View)trackInfoView.findViewById(R.id.album_heading);
				line =  (View)trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				heading = (View)trackInfoView.findViewById(R.id.year_heading);
				line =  (View)trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				line =  (View)trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = (View)trackInfoView.findViewById(R.id.description_heading);
				line =  (View)trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// delay scroll once the text view has had a chance to expand
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout has measured the
							// description; scrolling earlier would be limited to the old content
							// height. It is restored only when a description exists.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

			}
			
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// The fetch starts each time the dialog is prepared, including when the framework
			// restores it after recreation.
			if (pendingTrack != null) {
				
				if (pendingTrack.type.isLiveStream()) {
					// A live stream is fetched only when its URI differs from lastBadStreamUri.
					// Otherwise an empty result is shown at once.
					if (isNotLastBadStream(pendingTrack.uri)) {
						AudioItem track = pendingTrack;
						
						FetchSource.FetchListener callback = new Audio239807FetchListener(this, track);
						FetchSource task = new FetchSource(callback);
						
						trackInfoTask = task;
						
						task.execute(new String[] { track.uri });
					} else {
						showTrackInfo(pendingTrack, LoadedResult.empty());
					}
				} else {

					// Bundled assets are opened through AssetManager; a non-empty playlist folder
					// is put in front, so folder "music" with uri "a.mp3" opens "music/a.mp3".
					final AudioItem track = pendingTrack;

					MetadataCallback callback = new Audio239807MetadataCallback(this, track);
					
					if (track.isAsset()) {
						MetadataTask task = new MetadataTask(callback);

						trackInfoTask = task;
						
						try {
							String fullPath = track.uri;
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								fullPath = folder + "/" + fullPath;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) } );
						} catch (IOException e) {
							e.printStackTrace();
							
							// The asset could not be opened: the fetch state is cleared and a
							// fallback runnable is posted to the main thread to close the progress
							// dialog.
							trackInfoTask = null;
							pendingTrack = null;
							
							if (handler != null) {
								handler.post(new Audio239807FallbackRunnable(this, track));
							}
						}
					} else {
						// Any other non-live track is read from its URI in a background task.
						FileTrackInfoTask task = new FileTrackInfoTask(callback);

						trackInfoTask = task;
						
						task.execute(new String[] { track.uri });
					}
				}
			
			} else {
				// With no pending track there is nothing to fetch, so an error runnable is posted
				// instead.
				if (handler != null) {
					handler.post(new Audio239807ErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Each time the menu opens, the submenu items matching the saved shuffle and repeat modes are
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();

				item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {

			subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = loadRepeatMode();

				switch (mode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * requestCode is the context menu constant passed by requestStorageAndSet, and
	 * pendingTrackIndex names the track. Nothing is applied unless the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared for every request code, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react on restart: the ad is refreshed, an EXPANDED manager status
	 * triggers another expansion, and SAVED reloads with a one-day maximum age. Other statuses
	 * change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus expanderStatus = Audio239807_PlaylistManager.getStatus(this);
			
			if (expanderStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expanderStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} 
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
	}

	/**
	 * Records that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info and menu state that onCreate restores. The dialog's scroll offset is
	 * read from the live view only while the dialog is showing; otherwise no key is written and
	 * the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// info stuff
		if (pendingTrack != null) {
			savedInstanceState.putParcelable(KEY_TRACK, pendingTrack);
		}
		
		savedInstanceState.putString(KEY_HTML, lastBadStreamUri);
		
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll position is read from the live view because trackInfoScrollY is not updated
		// while the user scrolls.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
		
		savedInstanceState.putBoolean(KEY_SPINNER_ACTIVE, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_EXPANDER_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_LOADED_PLAYLIST_TYPE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to AudioService with a START intent, registers the three broadcast receivers, and
	 * refreshes the seek bar. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceStarted is set before the connection arrives, so a second onStart before onStop
		// does not bind twice.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent playerIntent = new Intent(
				"com.ValvaTro.Mp3.Rohman.YaRohman.Full.audio.action.START",
				null,
				this,
				AudioService.class
			);
			playerIntent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, so registrations stay paired.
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
			IntentFilter filter = new IntentFilter("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// The service may not be connected yet, in which case the seek bar stays disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels any cache sync,
	 * unbinds the player service and unregisters the receivers. The cached title view and seek bar
	 * are dropped so they are looked up, and refreshed from the service, on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// The isSaving check avoids starting a second SAVE while one is still running.
		if (playlistExpandable && !Audio239807_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset, so the next onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

		titleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	/**
	 * A white swatch leaves the control bar background unchanged; any other color is used as that
	 * background. The text color is applied either way, and white there means the toolbar theme's
	 * text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor) {
		if (mutedColor != Color.WHITE) {
			toolbarColor = mutedColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);

	}

	@Override
	protected void onUserLeaveHint() {
		
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);     
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Audio service broadcast receiver class
	///////////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist, so a
		 * different playlist cannot change this screen. It handles title text, playback state,
		 * position and error messages, and redraws the rows after each state change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingThisPlaylist()) {
				if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string. While the service is stopped and a
					// real title is shown, incoming text is replaced by an empty title.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
						
					} else if (audioService != null && 
							   audioService.getState() == AudioService.PlaybackState.Stopped &&
							   statusText != null &&
							!statusText.equals(getString(R.string.no_track))){
						title = "";
					}
					
					setTrackTitle(title);
				} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.STATE");
					intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.PLAYER_TYPE", 0);
					
					// A missing state extra, or one that is not a PlaybackState name, is not the
					// service's broadcast and is ignored.
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					// Preparing and Playing show the pause button and stop the blink; Paused
					// blinks the time; Stopped resets the position and time, shows play, and
					// clears the title unless it is already the no_track text.
					switch (playbackState) {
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
							
						case Paused:
							updatePlayPauseButtons(false);
							
							startBlinking();
							break;
							
						case Playing:
							// updateSeekBar restarts the progress poll, which had stopped itself
							// while playback was not running.
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							
							stopBlinking();
							break;
							
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							
							stopBlinking();
							
							// clear title
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					
					// Rows are redrawn for every state, including states with no case, so playing
					// and paused markers stay current.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update
				} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Ringtone service broadcast receiver class
	///////////////////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to show
			} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.ERROR".equals(action)) {
				// nothing to show
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Playlist expander broadcast receiver class
	///////////////////////////////////////////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the
		 * activity playlist, take the saved modes, and are pushed to the service and the adapter;
		 * NOT_LOADED starts an expansion; the ERROR_EXPANDING status stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it tells whether the service had no
				// playlist or the previous one; only then is the service pointed at the new
				// instance further down.
				boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Saved modes override whatever the loaded playlist carried, so the user's last
				// choice survives a reload.
				Playlist loadedPlaylist = Audio239807_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);
					
					setupTrackList();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					// The loaded playlist is saved again through the manager.
					savePlaylist();
					
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio239807_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistToService(playlist);
					
					setupTrackList();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					// Unlike the loaded case, no save is requested here, because the EXPAND intent
					// already asked the manager to save after expanding.
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				collapseRefreshAction();
			} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239807.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.STATUS");
				
				if (statusCode != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
					// the spinner.
					PlaylistStatus expanderStatus = PlaylistStatus.valueOf(statusCode);
					switch (expanderStatus) {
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
	
	/**
	 * Collapses the spinner if the item exists and clears the deferred request, so a later
	 * onCreateOptionsMenu does not start it again.
	 */
	void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		}
		
		startProgressWhenReady = false;
	}
	
	
	/**
	 * Background pass that brings the cache service's per-track records into line with reality and
	 * reports whether any row changed. The activity field has to be set before execute, since
	 * nothing else sets it. onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read from the background thread, together with the activity's playlist and services.
		 */
		Audio239807 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = AudioPreferences.isCacheEnabled();
				boolean autoCache = AudioPreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on a different playlist, tracks are compared with
					// AudioItem.empty() instead, and the later state updates are skipped anyway.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							
							// drop entries whose cached file is gone
							if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(uri))) {
								activity.cacheService.putBoolean(uri, false);
								
								listChanged = true;
							}
							
							CacheItem.CacheItemState itemState = cacheItem.state;
							
							// With auto-download on, queued tracks that are cacheable and not live
							// are requested for download without autoplay.
							if (autoCache && itemState == CacheItem.CacheItemState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.requestDownload(item.uri, false, false);
								}
							} else if (itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.STOPPED);
									
									listChanged = true;
								}
							}
						}
						
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it as it
						// is.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.STREAMING);
									
									listChanged = true;
								} else {
									activity.cacheService.putItem(uri, CacheItem.CacheItemState.PLAYING);
									
									listChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.putItem(uri, CacheItem.CacheItemState.PAUSED);
								
								listChanged = true;
							}
						}
					}
				} else {
					// With no bound player service, only the downloaded flags are checked against
					// the files on disk.
					int trackCount = activity.playlist.size();
					
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (activity.cacheService.contains(uri)
								&& activity.cacheService.getItem(uri).downloaded
								&& !(cacheEnabled && activity.isCached(uri))) {
							activity.cacheService.putBoolean(uri, false);
							
							listChanged = true;
						}
					}
				}
			}
			
			return new Boolean(listChanged);
		}
		
		/**
		 * Runs on the main thread; the list is redrawn only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean)result;
			
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
