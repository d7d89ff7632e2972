/*
 * Robolectric tests of the Audio239762 player screen, run through PlayerScreenHarness, which
 * supplies the screen, its controller, the application, the bound AudioService and the recorded
 * service intents. Each test acts the way a user would, by tapping rows, pressing transport
 * buttons, choosing menu or context-menu entries, or opening the track-info dialog. It then checks
 * the service's state, the row and control labels, the saved preferences, or the intents that were
 * started. The track-info helpers wait on the screen's background task and then idle the main
 * looper, because the dialog is filled only after the task's result is posted back. Two tests use
 * local HTTP servers for stream info, and both stop them in finally blocks.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio239762Test extends PlayerScreenHarness<Audio239762> {
    public Audio239762Test() {
        // The harness gets the screen class, its title string and 1000. With 1000, the screen
        // shows "0:01" as the first track's total time.
        super(Audio239762.class, R.string.Audio239762_activity_title, 1000);
    }

    /** Long-presses the row and picks the entry from its context menu. */
    private void contextItem(int position, int title) {
        row(position).performLongClick();
        // The long-press has just opened this context menu, so it is the newest dialog.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their localized text, not by position, and every entry whose text
        // matches is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(title).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        // Whatever the chosen action started is processed before the caller asserts on it.
        deliver();
    }

    private String prefs(String key) {
        // The file name must match the preferences file the screen writes to. A missing key gives
        // null, so an assertion then fails on the value instead of on a default.
        return app.getSharedPreferences("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void listShowsTheTracksAndAFreshStartPlaysTheFirst() {
        // The adapter holds the screen's three tracks.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Midday", text(row(1), R.id.row_title));
        assertEquals("One middle tone.", text(row(1), R.id.row_description));

        // With nothing restored, the service begins with the first track, Sunrise, and that row
        // reads "Playing".
        assertEquals("Sunrise", service.getCurrentItem().title);
        assertEquals("Playing", text(row(0), R.id.row_state));
        assertEquals("Sunrise", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("0:01", text(screen.findViewById(R.id.music_controls), R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        // Tapping a row starts its track. deliver() lets the service act on it so the controls
        // update.
        row(1).performClick();
        deliver();
        assertEquals("Midday", text(screen.findViewById(R.id.music_controls), R.id.track_title));

        // Pause and play are checked against both the service's state and the row label, and the
        // two buttons are expected to swap visibility.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", text(row(1), R.id.row_state));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Next from Midday reaches Sunset, and previous returns to Midday.
        click(R.id.next);
        assertEquals("Sunset", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Midday", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Reports a user drag to 700. The check uses >= because playback may move on while
        // deliver() runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        deliver();
        assertTrue(service.getCurrentPosition() >= 700);

        // Stop clears the shown title and resets the current time to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreSavedAndReachTheService() {
        // The menu sets ONE_TRACK, which is saved by its enum name. One tap on the indicator then
        // moves it to ALL_TRACKS and shows a toast.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Shuffle chosen from the menu is saved as "SHUFFLE". A tap on the indicator turns it back
        // to "SEQUENTIAL" and shows a toast.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndShare() {
        // Even with Sunrise playing from a fresh start, this entry is expected to show the
        // no-current-track toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        // Share starts an ACTION_SEND whose text is "Listening to " followed by the playing title.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sunrise", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneReachesTheRingtoneServiceWithTheTrack() {
        // Storage is mounted and write permission is granted so the ringtone action goes ahead
        // instead of stopping early.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextItem(2, R.string.audio_context_menu_ringtone);
        // The newest recorded intent that went to a service other than the one the harness binds.
        Intent intent = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        // Row 2 is the Sunset asset. Its uri is the path inside the assets folder.
        assertEquals("Audio239762/sunset.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    /** The info dialog once the screen's task for the item has finished. */
    private View trackInfo(AudioItem item) throws Exception {
        // Robolectric's activity prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        // The item is set directly instead of through the context menu, so any item can be passed,
        // including one that is not in the list, or null.
        screen.trackInfoItem = item;
        // Showing dialog 3 starts the screen's info task, and finished() waits for it.
        screen.showDialog(3);
        return finished();
    }

    private View finished() throws Exception {
        // No task exists when the screen decides not to fetch, as it does for a stream already
        // known to be bad.
        if (screen.infoLoadTask != null) {
            ((AsyncTask<?, ?, ?>) screen.infoLoadTask).get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is the info dialog that the finished task showed.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndDescriptionAndIsKeptAcrossARotation() throws Exception {
        // Every file descriptor that Robolectric's retriever opens is mapped to the key "asset",
        // so the tags below apply to whichever asset the screen reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Asks for Midday's info through the context menu. The tags come from the retriever, and
        // the description comes from the item itself.
        contextItem(1, R.string.audio_context_menu_track_info);
        View dialog = finished();
        assertEquals("Midday", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No album tag was registered, so the album row is hidden rather than left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("One middle tone.", text(dialog, R.id.description_text));

        // After a recreate the test must switch to the new activity instance. deliver() lets it
        // rebind to the service.
        controller.recreate();
        screen = controller.get();
        deliver();
        // The platform brings the managed dialog back through onCreateDialog and onPrepareDialog
        screen.showDialog(2);
        // The restored dialog still shows the artist without a new task, so the loaded info
        // survives the recreate.
        assertEquals("Reciter", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
        // The service plays on: the screen neither restarts it nor loses its place
        assertEquals("Sunrise", service.getCurrentItem().title);
        assertEquals("Sunrise", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void streamInfoShowsTheServersStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        // Port 0 lets the system choose a free port. The server is stopped in finally even if the
        // info request fails.
        StreamServer radio = new StreamServer(0);
        View dialog;
        try {
            dialog = trackInfo(new AudioItem("Radio", "", "http://127.0.0.1:" + radio.getPort() + "/stream",
                    AudioItem.TrackType.STREAM));
        } finally {
            radio.stop();
        }
        // The title is the item's title, then a blank line, then the song title that the server
        // reports.
        assertEquals("Radio\n\n" + StreamServer.SONG_TITLE, text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

        // This server answers with an ordinary HTML page and status 200, which is not a stream
        // status the screen can read.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            byte[] body = "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        AudioItem busyStream = new AudioItem("Busy", "", "http://127.0.0.1:" + busy.getAddress().getPort() + "/",
                AudioItem.TrackType.STREAM);
        try {
            trackInfo(busyStream);
        } finally {
            busy.stop(0);
        }
        // The screen remembers this uri as a bad stream.
        assertEquals(busyStream.uri, screen.lastBadStreamUri);
        // The second request starts no task at all, so the server being stopped plays no part. The
        // dialog shows only the title and hides the status row.
        dialog = trackInfo(busyStream);
        assertNull(screen.infoLoadTask);
        assertEquals("Busy", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // No item to ask about: the progress dialog closes and the user is told
        trackInfo(null);
        // With a null item, the screen shows this toast instead of an info dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
