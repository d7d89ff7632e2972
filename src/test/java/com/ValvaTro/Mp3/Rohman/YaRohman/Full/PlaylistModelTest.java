/*
 * Tests the playlist manager services and the Playlist and AudioItem model. Manager tests use a
 * Manager subclass whose resources return the four string arrays set by expand(). They call
 * onHandleIntent with extras under one prefix and take the newest application broadcast as the
 * answer. One test runs a local HTTP server serving a .pls and an .m3u body, so expanding is
 * checked end to end, then saves, reloads and ages the saved file. The rest build in-memory asset
 * playlists with playlist() to check parceling, repeat-mode stepping and shuffling.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Prefix for every extra key the manager reads or answers with: FILENAME, MAX_AGE_MILLISECS,
     * the four resource ids, SAVE_AFTER_EXPANDING and STATUS.
     */
    private static final String EXTRA = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.PlaylistManager.extra.";

    /** The screen's four track arrays, handed out as resources 1 to 4. */
    public static class Manager extends Audio243109_PlaylistManager {
        /**
         * Static because Robolectric creates the service; expand() fills it as files, titles,
         * descriptions, types, matching resource ids 1 to 4 in send().
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Built over the real assets, metrics and configuration, so only getStringArray is
            // replaced.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Id 1 gives arrays[0]; any id outside 1 to 4 throws
                    // ArrayIndexOutOfBoundsException.
                    return arrays[id - 1];
                }
            };
        }
    }

    /**
     * Runs the manager synchronously for the action, then returns the last broadcast recorded
     * anywhere in the application. Because that list only grows, the result is the manager's
     * answer only if handling sends at least one broadcast.
     */
    private static Intent send(String action, String filename, long maxAge) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // An age limit in milliseconds; tests pass 86400000, which is 24 hours, for loads and 0
        // for expand and save.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        // Always set, which is why an expand is expected to answer PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildService(Manager.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** What the screen's expandPlaylist hands the manager: an empty shell with the screen's settings. */
    private static void expand(String... files) {
        // A shell with no tracks carrying only settings. The expand test checks that the AUTOMATIC
        // source, ALL_TRACKS and the class name survive expansion, saving and loading.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        shell.id = "Audio243109/playlist";
        shell.source = Playlist.PlaylistSource.AUTOMATIC;
        shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shell.activityClassName = "Audio243109";
        Audio243109_PlaylistManager.setPlaylist(shell.build());
        String[] types = new String[files.length];
        String[] texts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Entries starting with http are typed playlist, to be downloaded and expanded;
            // anything else is an asset. Titles and descriptions are both "list i", so the third
            // entry is "list 2".
            types[i] = files[i].startsWith("http") ? "playlist" : "asset";
            texts[i] = "list " + i;
        }
        Manager.arrays = new String[][] {files, texts, texts, types};
    }

    /**
     * Every track is an asset whose file, title and description are all its name.
     */
    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, types).build();
    }

    @Test
    public void loadOfMissingFileAnswersNotFound() {
        Intent answer = send(Manager.ACTION_LOAD, "missing.json", 86400000L);
        assertEquals(Manager.PLAYLIST_NOT_LOADED, answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandDownloadsSavesThenLoadsFreshOrStale() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build root.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Paths ending in .pls get a one-entry PLS body; every other path gets an M3U with
                // two URLs, where only the first has an EXTINF title.
                byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls")
                        ? "[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Live\nNumberOfEntries=1\n"
                        : "#EXTM3U\n#EXTINF:12,Song\nhttp://127.0.0.1/song.mp3\nhttp://127.0.0.1/b.mp3\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The .pls gives 1 track, tone.mp3 stays 1 asset, and the .m3u gives 2, so 4 items:
            // Live, the asset, Song, and an untitled URL. That last item keeps its list entry's
            // title, "list 2".
            expand(root + "/a.pls", "tone.mp3", root + "/b.m3u");
            assertEquals(Manager.PLAYLIST_SAVED, send(Manager.ACTION_EXPAND, "t.json", 0).getAction());
        } finally {
            // Stopped in finally so the port is released even when the expand check fails; nothing
            // after this uses the network.
            server.stop(0);
        }
        Playlist expanded = Audio243109_PlaylistManager.getPlaylist();
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals("Live", expanded.getItem(0).title);
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals("Song", expanded.getItem(2).title);
        assertEquals("list 2", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).isCacheable());
        assertEquals("Audio243109", expanded.activityClassName);

        // Set before saving so the saved file records index 2, which the load must restore.
        expanded.setCurrentIndex(2);
        send(Manager.ACTION_SAVE, "t.json", 0);
        // Loads the just-written file, well inside the 24-hour limit, so it answers
        // PLAYLIST_LOADED.
        assertEquals(Manager.PLAYLIST_LOADED, send(Manager.ACTION_LOAD, "t.json", 86400000L).getAction());
        Playlist loaded = Audio243109_PlaylistManager.getPlaylist();
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);

        // Backdates the file by 90000000 ms, 25 hours, so it is older than the 86400000 ms limit
        // and the same load now answers STALE.
        RuntimeEnvironment.getApplication().getFileStreamPath("t.json")
                .setLastModified(System.currentTimeMillis() - 90000000L);
        Intent stale = send(Manager.ACTION_LOAD, "t.json", 86400000L);
        assertEquals(Manager.PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreachablePlaylistAnswersErrorExpanding() {
        // An address this test expects to be unreachable, so downloading the .pls fails and the
        // expand answers ERROR_EXPANDING.
        expand("http://127.0.0.1:1/a.pls");
        Intent answer = send(Manager.ACTION_EXPAND, "t.json", 0);
        assertEquals(Manager.ERROR, answer.getAction());
        assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
    }

    /** A cancel, then an expand, handed to a new manager of the screen: the statuses of its ERROR answers. */
    private static List<String> cancelThenExpand(Service manager, Consumer<Intent> handleIntent, String screen) {
        // Action and broadcast names carry the screen's name, so the ERROR broadcasts of each
        // manager class can be picked out of the shared, growing list.
        String prefix = "com.ValvaTro.Mp3.Rohman.YaRohman.Full." + screen + ".PlaylistManager.";
        // The cancel goes through onStartCommand, and only then is the expand handled on the test
        // thread, so the cancel is in place before expanding starts.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handleIntent.accept(new Intent(prefix + "action.EXPAND"));
        List<String> statuses = new ArrayList<String>();
        for (Intent sent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((prefix + "broadcast.ERROR").equals(sent.getAction())) {
                statuses.add(sent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void anExpandAfterACancelIsAnsweredCancelledOnce() {
        // Seven manager classes are checked the same way. Each is given a one-track playlist
        // through its own static setter (setCurrentPlaylist for five, setPlaylist for two) and
        // must answer exactly one ERROR, with status CANCELLED_EXPANDING.
        List<String> cancelled = Arrays.asList("CANCELLED_EXPANDING");
        Audio239762_PlaylistManager.setCurrentPlaylist(playlist("a"));
        Audio239762_PlaylistManager m239762 = Robolectric.buildService(Audio239762_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m239762, m239762::onHandleIntent, "Audio239762"));
        Audio239807_PlaylistManager.setCurrentPlaylist(playlist("a"));
        Audio239807_PlaylistManager m239807 = Robolectric.buildService(Audio239807_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m239807, m239807::onHandleIntent, "Audio239807"));
        Audio239808_PlaylistManager.setCurrentPlaylist(playlist("a"));
        Audio239808_PlaylistManager m239808 = Robolectric.buildService(Audio239808_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m239808, m239808::onHandleIntent, "Audio239808"));
        Audio239809_PlaylistManager.setCurrentPlaylist(playlist("a"));
        Audio239809_PlaylistManager m239809 = Robolectric.buildService(Audio239809_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m239809, m239809::onHandleIntent, "Audio239809"));
        Audio241928_PlaylistManager.setCurrentPlaylist(playlist("a"));
        Audio241928_PlaylistManager m241928 = Robolectric.buildService(Audio241928_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m241928, m241928::onHandleIntent, "Audio241928"));
        Audio242046_PlaylistManager.setPlaylist(playlist("a"));
        Audio242046_PlaylistManager m242046 = Robolectric.buildService(Audio242046_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m242046, m242046::onHandleIntent, "Audio242046"));
        Audio243109_PlaylistManager.setPlaylist(playlist("a"));
        Audio243109_PlaylistManager m243109 = Robolectric.buildService(Audio243109_PlaylistManager.class).create().get();
        assertEquals(cancelled, cancelThenExpand(m243109, m243109::onHandleIntent, "Audio243109"));
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem("title", "description", "http://127.0.0.1/a.mp3", AudioItem.TrackType.FILE);
        item.artist = "artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so reading begins where writing began; otherwise it would read from
        // the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        // Description and artist are checked on their own as well as through areSame.
        assertEquals("description", copy.description);
        assertEquals("artist", copy.artist);
        // A parceled item must not match the empty item.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = playlist("a", "b", "c");
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, previous at index 0 and an automatic next at the last index both return
        // false, and the index stays where it was.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an automatic next returns true and keeps index 2, while a manual next
        // at the last index returns false.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, next wraps 2 to 0 and previous wraps 0 back to 2; getItem past the end
        // gives null instead of throwing.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertNull(playlist.getItem(3));
    }

    @Test
    public void shuffleKeepsCurrentItem() {
        // Eight items with index 5 current. Every one of five shuffles must keep that same
        // instance current and leave all 8 items in place.
        Playlist playlist = playlist("a", "b", "c", "d", "e", "f", "g", "h");
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        for (int i = 0; i < 5; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        assertEquals(8, playlist.size());
    }
}
