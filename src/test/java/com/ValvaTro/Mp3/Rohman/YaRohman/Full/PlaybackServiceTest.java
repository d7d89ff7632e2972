/*
 * Exercises the playback service, its soundboard subclass, the ringtone-setting service and the
 * blink scheduler under Robolectric. ShadowMediaPlayer reports every source as 1000 ms long. Each
 * test drives a service by calling onStartCommand directly through send(), then moves the main
 * looper's clock forward so player callbacks and broadcasts run. Results are read from the newest
 * broadcast of an action, the service's getters, or shadows of the notification and audio manager.
 * setUp builds a three-track playlist and a fresh service before every test, so tests share no
 * player.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Set as the playlist's activityClassName and expected back as the target class of the
     * foreground notification's tap intent.
     */
    private static final String SCREEN = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.Audio239762";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay.
        // This is why getDuration is expected to be 1000, and why idle(1001) carries a track just
        // past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Indexes 0, 1 and 2 map to /a.ogg, /b.ogg and /c.ogg with titles A, B and C; the
        // repeat-mode test depends on this order.
        playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(new String[] {"/a.ogg", "/b.ogg", "/c.ogg"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        playlist.activityClassName = SCREEN;
        service = start(AudioService.class);
    }

    /**
     * Creates whichever service class is asked for and hands it the shared playlist, so the
     * soundboard test gets the same three tracks.
     */
    private AudioService start(Class<? extends AudioService> type) {
        AudioService started = Robolectric.buildService(type).create().get();
        started.setPlaylist(playlist);
        return started;
    }

    /**
     * Stands in for startService by building the intent and calling onStartCommand itself. A
     * negative index leaves EXTRA_TRACK_INDEX out, which is how pause, stop, next and previous are
     * sent. idle(0) then runs what is already queued without moving the clock.
     */
    private static void send(AudioService to, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        to.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due in that time; playback
     * positions and completions follow this clock, not real time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Walks the recorded broadcasts from newest to oldest, so the most recent intent with the
     * action wins; gives null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return lastBroadcast(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    private String playingUri() {
        return service.getCurrentItem().uri;
    }

    @Test
    public void playPlaysTheChosenTrackAndBroadcastsPlayingWithTheItem() {
        // Index 1 picks /b.ogg, titled B, which the state broadcast, the now-playing text and the
        // player are all expected to show.
        send(service, service.getPlayAction(), 1);

        assertEquals("Playing", lastState());
        AudioItem item = lastBroadcast(AudioService.BROADCAST_STATE_CHANGED).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals("/b.ogg", item.uri);
        assertTrue(service.player.mediaPlayer.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals("B", lastBroadcast(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        // The notification's contentIntent is a PendingIntent; its shadow returns the saved intent
        // so its target and flags can be checked.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        // It brings the open screen back instead of starting a second one
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        send(service, service.getPlayAction(), 0);
        // Kept so the resume can be shown to reuse the same MediaPlayer rather than prepare a new
        // one.
        MediaPlayer mp = service.player.mediaPlayer;
        idle(300);
        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertFalse(mp.isPlaying());

        send(service, service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertSame(mp, service.player.mediaPlayer);
        // 300 ms of clock ran before the pause, so resuming from the same spot gives a position of
        // at least 300.
        assertTrue(service.getCurrentPosition() >= 300);
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        send(service, service.getPlayAction(), 0);
        // At 1001 ms the 1000 ms track /a.ogg has completed, and the service has moved on to
        // /b.ogg by itself.
        idle(1001);
        assertEquals("/b.ogg", playingUri());
        send(service, service.getNextAction(), -1);
        // The first next goes from b to c; the second, already on the last track under the
        // starting repeat mode, leaves c playing.
        send(service, service.getNextAction(), -1);
        assertEquals("/c.ogg", playingUri());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, next from index 2 wraps to 0, and previous from 0 wraps back to 2.
        send(service, service.getNextAction(), -1);
        assertEquals("/a.ogg", playingUri());
        send(service, service.getPreviousAction(), -1);
        assertEquals("/c.ogg", playingUri());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, the completion of /c.ogg replays the same track and the state stays
        // Playing.
        idle(1001);
        assertEquals("/c.ogg", playingUri());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, completing the last track ends playback with a Stopped broadcast.
        idle(1001);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void stopBroadcastsStoppedAndNoTrack() {
        send(service, service.getPlayAction(), 0);
        send(service, service.getStopAction(), -1);

        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.no_track), lastBroadcast(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        // Once stopped, the position is reported as -1 rather than 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        send(service, service.getPlayAction(), 0);
        // The service registered this listener in its focus request when play started; calling it
        // directly imitates the system.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", lastState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing", lastState());
    }

    @Test
    public void aTrackThatFailsIsRetriedThenStopsWithAnError() {
        // Makes the player's setDataSource for /a.ogg throw, so play ends Stopped with an error
        // message built from the title A.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/a.ogg"), new IOException("no file"));
        send(service, service.getPlayAction(), 0);

        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.error_playing_track, "A"),
                lastBroadcast(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheTrack() {
        SoundboardService soundboard = (SoundboardService) start(SoundboardService.class);
        send(soundboard, soundboard.getPlayAction(), 0);
        idle(500);
        assertTrue(soundboard.getCurrentPosition() >= 500);

        // A second play of the same index while playing restarts at position 0, unlike the
        // pause-then-play case, which continues.
        send(soundboard, soundboard.getPlayAction(), 0);
        assertTrue(soundboard.isPlaying());
        assertEquals(0, soundboard.getCurrentPosition());
    }

    @Test
    public void setRingtoneServiceSetsTheDefaultRingtone() throws Exception {
        File file = new File(app.getCacheDir(), "bell.ogg");
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes, so the copy check can expect exactly 3 bytes in the stream.
        out.write(new byte[] {1, 2, 3});
        out.close();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("Bell", "", file.getPath(), AudioItem.TrackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The first insert into the audio media table is expected to come back as row 1. The
        // stream registered for that URI collects the bytes the service copies into the new entry.
        Uri inserted = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(inserted, copy);

        // onHandleIntent is called on the test thread, so the work finishes before the checks
        // instead of running on the IntentService worker.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle(0);

        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(3, copy.size());
        // Only paths are compared, since the stored default may not match the inserted URI object
        // exactly.
        assertEquals(inserted.getPath(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getPath());
        assertNotNull(lastBroadcast(SetRingtoneService.BROADCAST_RINGTONE_SET));
    }

    @Test
    public void blinkSchedulerRunsOnceAPeriodEvenWhenStartedTwice() {
        // A one-element array lets the lambda count runs.
        final int[] runs = {0};
        BlinkScheduler blink = new BlinkScheduler(() -> runs[0]++);
        blink.start();
        blink.start();
        idle(1500);
        // Two start calls still give 3 runs in 1500 ms; a second schedule from the repeated start
        // would raise the count.
        assertEquals(3, runs[0]);

        blink.stop();
        idle(1500);
        // After stop, another 1500 ms adds no runs.
        assertEquals(3, runs[0]);
    }
}
