package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. The screens bind it, hand it their playlist and start it with the actions
 * of get*Action(); it plays the playlist's tracks through MediaPlayer, holds the audio focus, shows
 * a notification that opens the playlist's screen, and broadcasts its state, the position after a
 * seek, the now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {

    /**
     * The names are broadcast in STATE_CHANGED and shown in the track rows, so renaming a constant
     * changes both.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** CAN_DUCK: another app holds the focus for a while and lets this one play on quietly. */
    enum FocusState { NO_FOCUS, CAN_DUCK, FOCUSED }

    private static final String PREFIX = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";

    /**
     * Errors 1 to 3 reopen the track and the fourth stops playback: up to four attempts in all.
     */
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;
    /**
     * Fraction of full volume, on both channels, while another app lets this one duck.
     */
    private static final float DUCK_VOLUME = 0.2f;

    PlaybackState state = PlaybackState.Stopped;
    Player player;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHandler audioFocus;
    /** Errors in a row; the screens zero it before each command, the service gives up after MAX_RETRIES. */
    int retryCount;
    /** Set when the service paused by itself (focus loss); it then resumes by itself. */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private String notificationText;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHandler(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or an unknown action does nothing. START_NOT_STICKY: a killed service
        // is not recreated until a screen starts it again.
        String action = (intent != null ? intent.getAction() : null);

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_SKIP.equals(action)) {
            skip();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // With no player, destruction sends no state broadcast.
        if (player != null) {
            stop();
        }
        super.onDestroy();
    }

    /** Plays the TRACK_INDEX track (default: the current one); resumes it if it is the paused track. */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // An out-of-range index falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);

        // Same track already loaded: only a paused track resumes; a playing or preparing one is
        // left alone.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                requestFocus();
                // A track not yet prepared goes back to Preparing, and onPrepared starts it later.
                setState(player.prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
        } else if (item != null) {
            // The current index moves only when a new track is opened.
            playlist.setCurrentIndex(index);
            openTrack(item);
        }
    }

    /** Assets are opened under the playlist's folder, files and URLs by their path. */
    private void openTrack(AudioItem item) {
        // The old player is released first, so only one MediaPlayer exists at a time. Example:
        // folder "music" and asset "a.mp3" open "music/a.mp3"; without a folder, or for a file or
        // URL, the uri is used as is.
        releasePlayer();
        // Set before setSource and prepare so their broadcasts carry the new track's title and
        // item.
        currentItem = item;
        player = new Player(new MediaPlayer(), this);
        MediaPlayer mp = player.mediaPlayer;
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        String folder = (playlist != null ? playlist.folder : null);
        String path = (item.isAsset() && !TextUtils.isEmpty(folder) ? folder + "/" : "") + item.uri;
        setSource(path);
        prepare(path, 0);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(path);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference, so the descriptor may be closed once
                // setDataSource returns.
                afd.close();
            } else {
                mp.setDataSource(path);
            }
            // A denied focus request does not stop preparation.
            requestFocus();
            mp.prepareAsync();
        } catch (IOException e) {
            // Open failures take the same retry path as player errors.
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    /** A new track is loaded: the screens read the new now-playing text. */
    protected void setSource(String path) {
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    /** The track is being prepared; every track starts at its beginning. */
    protected void prepare(String url, long startFrom) {
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Paused or stopped while preparing: it stays so.
        if (state == PlaybackState.Preparing) {
            // The retry count clears only once a track really prepares.
            retryCount = 0;
            setState(PlaybackState.Playing);
            onTrackStarted();
        }
    }

    protected void onTrackStarted() {
        showNotification(getNowPlayingText());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onTrackEnded();
    }

    /** Goes on by the playlist's repeat mode (its order is already shuffled or not). */
    protected void onTrackEnded() {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            openTrack(playlist.getCurrentItem());
        } else {
            onPlaybackFinished();
        }
    }

    protected void onPlaybackFinished() {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onTrackError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Tries the track again MAX_RETRIES times, then stops and tells the screens. */
    protected void onTrackError() {
        if (retryCount++ < MAX_RETRIES && currentItem != null) {
            openTrack(currentItem);
        } else {
            // Built before stop(), which clears currentItem; afterwards the text would be the
            // no-track string.
            String message = getString(R.string.error_playing_track, getNowPlayingText());
            stop();
            // Sent after stop's own state broadcast, so screens see Stopped first.
            sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        }
    }

    /** The player follows the state: it starts on Playing and pauses on Paused once prepared. */
    void setState(PlaybackState newState) {
        state = newState;
        // The screens mark the playlist's current row with it
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Before preparation only the state changes; onPrepared starts playback if it is still
        // Preparing.
        if (player != null && player.prepared) {
            if (newState == PlaybackState.Playing) {
                player.mediaPlayer.start();
            } else if (newState == PlaybackState.Paused) {
                player.mediaPlayer.pause();
            }
        }
        refreshNotification();
        // currentItem is null in the broadcast sent by stop.
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlayerType()).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** A pause by the user is never undone by the service itself. */
    void pause(boolean byUser) {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            autoPlay = !byUser;
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Pauses as the service's own doing, so playIfPaused may resume it.
     */
    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a pause the service made itself is resumed; a user's pause stays.
        if (state == PlaybackState.Paused && autoPlay) {
            play(intent);
        }
    }

    /** Plays the playlist's track whose uri is the intent's data. */
    void playUrl(Intent intent) {
        // -1 means the uri is not in the playlist and the request is ignored. The caller's intent
        // gets the TRACK_INDEX extra added.
        int index = (playlist != null ? playlist.indexOfUri(intent.getDataString()) : -1);
        if (index != -1) {
            play(intent.putExtra(EXTRA_TRACK_INDEX, index));
        }
    }

    void stop() {
        // The state turns Stopped after currentItem is cleared, so its broadcast carries no item
        // and the notification is removed.
        releasePlayer();
        currentItem = null;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocus);
        focusState = FocusState.NO_FOCUS;
        setState(PlaybackState.Stopped);
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // A screen still bound keeps the service alive; it ends once it is both stopped and
        // unbound.
        stopSelf();
    }

    void skip() {
        // At the end of the playlist next returns false and the current track goes on.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            openTrack(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            openTrack(playlist.getCurrentItem());
        }
    }

    void requestFocus() {
        // A denied request leaves focusState as it was, so a later call asks again.
        if (focusState != FocusState.FOCUSED && audioFocus != null
                && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.FOCUSED;
        if (player != null) {
            // Back to full volume after ducking.
            player.mediaPlayer.setVolume(1f, 1f);
        }
        // An empty intent makes play use the playlist's current index.
        playIfPaused(new Intent());
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            focusState = FocusState.CAN_DUCK;
            if (player != null) {
                player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            focusState = FocusState.NO_FOCUS;
            pauseIfPlaying();
        }
    }

    /** The notification opens the playlist's screen; it goes when playback stops. */
    void showNotification(String text) {
        notificationText = text;
        refreshNotification();
    }

    void refreshNotification() {
        // No notification and no foreground state while stopped, or before the first track has
        // started.
        if (state == PlaybackState.Stopped || notificationText == null) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText);
        String screen = (playlist != null ? playlist.activityClassName : null);
        if (screen != null) {
            // SINGLE_TOP with CLEAR_TOP brings the existing screen forward instead of stacking a
            // new copy; UPDATE_CURRENT refreshes the pending intent kept under request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, screen).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Reusing NOTIFICATION_ID updates the one notification in place on each refresh.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** The screens' PLAYER_TYPE; the soundboard says 1. */
    int getPlayerType() {
        // An ordinal, so reordering PlayerType's constants changes the number sent.
        return PlayerType.STREAM.ordinal();
    }

    /** How tracks are buffered: 0 as they play; the soundboard's short sounds say 2. */
    int getBufferMode() {
        return 0;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getNextAction() {
        // Next and previous are the same commands as skip and rewind.
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays the screen's own object, so both share the current index and modes. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return (currentItem != null ? currentItem.title : getString(R.string.no_track));
    }

    boolean hasTrack() {
        return player != null && player.prepared;
    }

    /** -1 while no track is prepared. */
    int getDuration() {
        // In milliseconds, as MediaPlayer reports it.
        return (hasTrack() ? player.mediaPlayer.getDuration() : -1);
    }

    /** -1 while no track is prepared. */
    int getCurrentPosition() {
        return (hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1);
    }

    void seekTo(int position) {
        // Only when the player supports seeking; the broadcast carries the requested position.
        if (player != null && player.supports(Player.Feature.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the defaults are sequential order and no repeat.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
