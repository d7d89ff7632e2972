/*
 * Tests the Audio243109 screen, whose playlist is expanded by Audio243109_PlaylistManager from a
 * stream server started by these tests on the port named in the resources. No AudioService binds
 * during setup, so the screen is seen while it waits. runPlaylistManager plays the system's part
 * by running each manager request on the test thread and idling the main looper. The tests check
 * the saved JSON copy that loads when the server is gone, and a late service connection that must
 * not disturb playback. They also cover refresh and its spinner, and stream track info with the
 * server's status page, including a failed fetch that is not repeated.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The screen with the expandable list: its track arrays name the stand-in stream server through
 * stream_server.xml, so the tests start it on that port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio243109Test {

    private Application app;
    private int port;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The port is read from the stream URI resource so the test server listens where the track
        // arrays point.
        port = Uri.parse(app.getString(R.string.stream_server_stream)).getPort();
        // No playback service here: the screen waits for it as it would for a slow bind
        shadowOf(app).declareActionUnbindable("com.ValvaTro.Mp3.Rohman.YaRohman.Full.audio.action.START");
    }

    /** Runs the playlist manager on each request that the screens send it, and delivers its answers. */
    private void runPlaylistManager() {
        Intent intent;
        // Requests are handled until none remain, including any that an answer starts in turn;
        // intents for other services are taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio243109_PlaylistManager.class.getName())) {
                // onHandleIntent is called directly, so the work finishes before the looper idles
                // and hands the answer back to the screen.
                Robolectric.buildService(Audio243109_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> titles(Audio243109 screen) {
        AudioListAdapter adapter = (AudioListAdapter) screen.recyclerView.getAdapter();
        List<String> titles = new ArrayList<String>();
        // The adapter is null until the list is built; in that case the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * The expected order is the two tracks, the stream entry, then the song title served by the
     * test server.
     */
    private static final List<String> EXPANDED = Arrays.asList("Dawn", "Dusk", "Radio", StreamServer.SONG_TITLE);

    @Test
    public void firstVisitExpandsAndSavesTheListAndTheNextLoadsTheSavedCopy() throws IOException {
        StreamServer server = new StreamServer(port);
        try {
            Audio243109 screen = Robolectric.buildActivity(Audio243109.class).setup().get();
            runPlaylistManager();
            assertEquals(EXPANDED, titles(screen));
            // The first visit must leave the saved playlist file behind for the second load.
            assertTrue(app.getFileStreamPath("Audio243109_playlist.json").exists());
        } finally {
            // The server is stopped in finally so the port is free even when an assert fails.
            server.stop();
        }

        // With the server gone, only the saved copy can give the list
        Audio243109 again = Robolectric.buildActivity(Audio243109.class).setup().get();
        runPlaylistManager();
        assertEquals(EXPANDED, titles(again));
    }

    @Test
    public void aServiceThatConnectsAfterTheListIsBuiltKeepsPlayingItsTrack() throws IOException {
        StreamServer server = new StreamServer(port);
        try {
            Robolectric.buildActivity(Audio243109.class).setup();
            runPlaylistManager();
        } finally {
            server.stop();
        }
        // Every source reports 1000 ms of duration and no preparation delay, so playback can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service takes the playlist that the manager built, not one of its own.
        service.setPlaylist(Audio243109_PlaylistManager.getPlaylist());
        Intent intent = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        // Index 1 in the expanded list is Dusk.
        service.onStartCommand(intent, 0, 1);

        // The bind that the screen asked for in onStart is answered only now
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(app, AudioService.class), service.onBind(intent));
        // Intents the screen starts once connected go straight to the same service instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Dusk still playing shows that the late connection did not restart or change the track.
        assertEquals("Dusk", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void refreshExpandsAgainAndAnUnreachableServerEndsTheSpinner() throws IOException {
        StreamServer server = new StreamServer(port);
        Audio243109 screen;
        MenuItem refresh;
        try {
            screen = Robolectric.buildActivity(Audio243109.class).setup().get();
            runPlaylistManager();
            // The item at index 3 is kept to compare identity after the refresh.
            AudioItem before = ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(3);
            refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

            // Selecting refresh is handled and shows the spinner by expanding the action view; the
            // spinner closes once the manager answers.
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
            runPlaylistManager();
            assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
            // A different object at index 3 shows the list was built again rather than reused.
            assertNotSame(before, ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(3));
        } finally {
            server.stop();
        }

        // With the server stopped, refresh must still end the spinner and leave the expanded list
        // in place.
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        runPlaylistManager();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(EXPANDED, titles(screen));
    }

    /** Track info from the row's context menu, as the screen runs it; returns the dialog's stream lines. */
    private static TextView showTrackInfo(Audio243109 screen, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it: start from none
        screen.removeDialog(2);
        // The row index goes in as the menu item id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        // The task is null when no fetch was started, as after a remembered failure; otherwise the
        // wait is bounded at 20 seconds.
        if (screen.metadataTask != null) {
            ((AsyncTask<?, ?, ?>) screen.metadataTask).get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // Every check here concerns the stream row, whose title begins with "Radio".
        assertTrue(title.getText().toString().startsWith("Radio"));
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
    }

    @Test
    public void streamTrackInfoShowsTheStatusPageAndAFailedFetchIsNotTriedAgain() throws Exception {
        StreamServer server = new StreamServer(port);
        Audio243109 screen;
        try {
            screen = Robolectric.buildActivity(Audio243109.class).setup().get();
            runPlaylistManager();
            TextView status = showTrackInfo(screen, 2);
            // The status lines are joined with the platform line separator, in the order asserted
            // below.
            String eol = System.getProperty("line.separator");
            assertEquals(app.getString(R.string.metadata_status_online) + eol
                    + app.getString(R.string.metadata_current_listeners, 0, 0) + eol
                    + app.getString(R.string.metadata_peak_listeners, 0) + eol
                    + app.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS) + eol
                    + app.getString(R.string.metadata_bitrate, StreamServer.BITRATE), status.getText().toString());
            // The dialog title holds the station name, a blank line, then the song now playing.
            assertEquals("Radio" + eol + eol + StreamServer.SONG_TITLE, screen.trackInfoTitle);
        } finally {
            server.stop();
        }

        // A server that has no status page: the stream is remembered and not asked again
        final AtomicInteger requests = new AtomicInteger();
        // A bare server on the same port answers every request with 404 and no body (length -1).
        HttpServer noPage = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        noPage.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        noPage.start();
        try {
            assertEquals(View.GONE, showTrackInfo(screen, 2).getVisibility());
            // One request reaches the server on the first try; the second try leaves the count at
            // 1 and starts no task.
            assertEquals(1, requests.get());
            assertEquals(View.GONE, showTrackInfo(screen, 2).getVisibility());
            assertEquals(1, requests.get());
            assertNull(screen.metadataTask);
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            noPage.stop(0);
        }
    }
}
