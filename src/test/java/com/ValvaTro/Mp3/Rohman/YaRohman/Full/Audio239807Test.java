/*
 * Robolectric tests of the Audio239807 player screen, run through PlayerScreenHarness. Unlike the
 * other screen tests, this one often clicks menu items through the activity's shadow and idles the
 * looper itself. The tests cover the track list and row states, the transport controls and seek
 * bar, the shuffle and repeat modes with their indicators and preferences, share, set as ringtone,
 * and track info. Track info is tested for tagged assets, a missing asset, a stream and a bad
 * status page. The trackInfo helper sets the screen's pendingTrack, shows dialog 3 and waits on
 * trackInfoTask before reading the newest dialog. Tests that use servers stop them in finally
 * blocks.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio239807Test extends PlayerScreenHarness<Audio239807> {
    public Audio239807Test() {
        // The third argument, 3000, is also the seek bar's maximum, as checked below.
        super(Audio239807.class, R.string.Audio239807_activity_title, 3000);
    }

    // Asks for a track's info as the context menu does, and waits for the task that it starts
    private Dialog trackInfo(AudioItem track) throws Exception {
        // Sets the item the context menu would have set, so the test can pass an unpackaged asset
        // or null.
        screen.pendingTrack = track;
        screen.showDialog(3);
        // No task is started when the screen skips the fetch, for example for a stream already
        // recorded as bad.
        if (screen.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get(20, TimeUnit.SECONDS);
        }
        // The task's result is handled on the main looper, so the looper is idled before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListShowsTheTracksAndATapPlaysOneAsTheServiceReports() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 2 is Dusk, the last of the three tracks.
        assertEquals("Dusk", visibleText(row(2), R.id.row_title));
        assertEquals("Four short low pulses.", visibleText(row(2), R.id.row_description));
        // A fresh start plays the first track
        assertEquals("Playing", visibleText(row(0), R.id.row_state));

        // Tapping Noon clears the "Playing" label on Dawn and moves it to Noon. Pause is shown and
        // play is gone.
        row(1).performClick();
        deliver();

        assertEquals("Audio239807/noon.wav", service.getCurrentItem().uri);
        assertEquals("Noon", visibleText(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("", visibleText(row(0), R.id.row_state));
        assertEquals("Playing", visibleText(row(1), R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseNextPreviousSeekAndStopDriveTheService() {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", visibleText(row(0), R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Two nexts from Dawn go through Noon to Dusk, and previous returns to Noon.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Dusk", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Noon", visibleText(screen.getWindow().getDecorView(), R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // A user drag to 1500 puts the service exactly at 1500. The time reads "0:01", so the part
        // below a whole second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", visibleText(screen.getWindow().getDecorView(), R.id.time_current));

        // The stop menu item is clicked through the shadow, and deliver() then lets the service
        // stop.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", visibleText(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuSetTheModeTheIndicatorAndThePreference() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) screen.findViewById(R.id.play);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Once shuffle is on, the shuffle indicator carries the same color filter as the play
        // button.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // clickMenuItem returns true only when the screen handles the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat indicator switches to the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Both modes are saved by enum name in the file named PREFS_NAME, under PLAYLIST_MODE and
        // REPEAT_MODE.
        assertEquals("SHUFFLE ONE_TRACK", app.getSharedPreferences(Audio239807.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", "") + " " + app.getSharedPreferences(Audio239807.PREFS_NAME, 0)
                .getString("REPEAT_MODE", ""));
    }

    @Test
    public void goToCurrentTrackSaysThatNoneIsPlaying() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // In this state the screen reports that there is no current track.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingOrTheChosenTrack() {
        // The share menu item uses the playing track, Dawn. Entry 4 of row 2's menu shares that
        // row's track, Dusk.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Dawn", sent.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRowMenu(2, 4);
        assertEquals("Listening to Dusk", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Entry 1 of row 1's menu sets Noon as the ringtone. Storage and permission are arranged
        // first so the action is not refused.
        chooseFromRowMenu(1, 1);

        // Here the ringtone intent is read from the application's queue of started services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("Audio239807/noon.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndKeepsThemAcrossARotation() throws Exception {
        // Each descriptor maps to the key "asset", so the two tags registered on it apply to
        // whatever asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Entry 0 of row 0's menu opens track info for Dawn and starts trackInfoTask.
        chooseFromRowMenu(0, 0);
        ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No album tag is set, so the album text is empty and leaves two spaces between the artist
        // and the year.
        assertEquals("Dawn Tone Maker  2024 Three rising tones.", visibleText(dialog.getWindow().getDecorView(), R.id.title_text) + " "
                + visibleText(dialog.getWindow().getDecorView(), R.id.artist_text) + " " + visibleText(dialog.getWindow().getDecorView(), R.id.album_text) + " "
                + visibleText(dialog.getWindow().getDecorView(), R.id.year_text) + " " + visibleText(dialog.getWindow().getDecorView(), R.id.description_text));

        // After the recreate, the new activity is used and the looper is idled so its startup work
        // runs.
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not bring managed dialogs back on recreate: do the framework's part
        screen.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        // The restored dialog belongs to the new activity and keeps the artist without another
        // fetch.
        assertSame(screen, dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals("Tone Maker", visibleText(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Dawn", visibleText(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aMissingAssetShowsItsOwnTitleAndNoTrackShowsAnError() throws Exception {
        // lost.wav is not among the assets, but the dialog still opens with the item's own title
        // and description.
        Dialog dialog = trackInfo(new AudioItem("Lost", "Not packaged.", "Audio239807/lost.wav", AudioItem.TrackType.ASSET));
        assertTrue(dialog.isShowing());
        assertEquals("Lost Not packaged.", visibleText(dialog.getWindow().getDecorView(), R.id.title_text) + " " + visibleText(dialog.getWindow().getDecorView(), R.id.description_text));

        // The host's removeDialog forgets the progress dialog without closing it
        trackInfo(null);
        // Dialog 3 is no longer known to the activity once a null item has been handled.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamShowsItsStatusAndABadStatusPageIsNotFetchedAgain() throws Exception {
        // A free port is used, and the server is stopped in finally.
        StreamServer server = new StreamServer(0);
        try {
            trackInfo(new AudioItem("Radio", "", "http://127.0.0.1:" + server.getPort() + "/stream", AudioItem.TrackType.STREAM));
        } finally {
            server.stop();
        }
        // The screen's fields hold the song title from the server and the bitrate formatted
        // through the string resource with 128.
        assertTrue(screen.trackInfoTitle.endsWith(StreamServer.SONG_TITLE));
        assertTrue(screen.trackInfoShoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));

        // Counts the requests that reach the status page, so the test can prove the second request
        // never went out.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            fetches.incrementAndGet();
            // The declared length, 4, is the byte count of "busy".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("busy".getBytes("UTF-8"));
            exchange.close();
        });
        page.start();
        String badStream = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        AudioItem bad = new AudioItem("Busy", "", badStream, AudioItem.TrackType.STREAM);
        try {
            // The first request records the uri as bad. The second still shows a dialog but must
            // not reach the server again.
            trackInfo(bad);
            assertEquals(badStream, screen.lastBadStreamUri);
            assertTrue(trackInfo(bad).isShowing());
        } finally {
            page.stop(0);
        }
        // Only the first request reached the server, and the status text stays empty.
        assertEquals(1, fetches.get());
        assertEquals("", screen.trackInfoShoutcast);
    }
}
