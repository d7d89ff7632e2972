/*
 * Robolectric tests for background tasks that report tags, loaded results and errors to a
 * Recorder. Each task is run through run, which waits for the background work and then drains the
 * main looper. Callbacks posted there are therefore in the Recorder, in arrival order, before any
 * assertion. Tag lookups come from metadata registered on the shadow media retriever, and fetches
 * go to a local HTTP server.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records what a task hands back, as a screen's helpers would receive it. */
    private static final class Recorder implements MetadataCallback, FetchSource.FetchListener {
        /**
         * Holds TrackInfo, LoadedResult or "uri code" strings, indexed by call order across every
         * task run with this recorder.
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override public void onTrackInfo(TrackInfo trackInfo) { calls.add(trackInfo); }
        @Override public void onLoaded(LoadedResult result) { calls.add(result); }
        /**
         * Errors are turned into one string so tests can compare them with plain equality.
         */
        @Override public void onError(String uri, int code) { calls.add(uri + " " + code); }
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // Blocks until the background work ends, and fails with a timeout after 20 seconds.
        task.execute(params).get(20, TimeUnit.SECONDS);
        // Runs main-thread work the task posted, such as its result callback, which would
        // otherwise not run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskAndFileTrackInfoTaskDeliverTags() throws Exception {
        // The temp file only provides a real descriptor to wrap.
        File file = File.createTempFile("track", ".mp3");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 and length 100 must equal those in the DataSource below, or the shadow lookup
        // finds no metadata.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 100);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String url = "http://127.0.0.1:1/track.mp3";
        // Remote metadata is keyed by this URL together with an empty header map.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        // Only the album-artist key is set, yet the artist field is expected to hold it, so the
        // file task reads the artist from that key.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "File Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");

        Recorder recorder = new Recorder();
        run(new MetadataTask(recorder), afd);
        run(new FileTrackInfoTask(recorder), url);

        TrackInfo assetTags = (TrackInfo) recorder.calls.get(0);
        assertEquals("Asset Artist Asset Album 2001", assetTags.artist + " " + assetTags.album + " " + assetTags.year);
        TrackInfo fileTags = (TrackInfo) recorder.calls.get(1);
        // No year is registered, so the field is null and concatenates as "null".
        assertEquals("File Artist File Album null", fileTags.artist + " " + fileTags.album + " " + fileTags.year);
        file.delete();
    }

    @Test
    public void fetchSourceReportsAPageThatDoesNotParseAndAnUnreachableServer() throws Exception {
        // Port 0 takes a free port.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 200 with a body that holds no status values.
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String badPage = "http://127.0.0.1:" + page.getAddress().getPort() + "/;";
        Recorder recorder = new Recorder();
        try {
            // With the server up, the reply arrives but does not parse, giving
            // ERROR_NO_STATUS_PAGE.
            run(new FetchSource(recorder), badPage);
        } finally {
            // Stopped before the second run, so that run reaches a closed port and reports
            // ERROR_UNREACHABLE.
            page.stop(0);
        }
        run(new FetchSource(recorder), badPage);

        assertEquals(badPage + " " + FetchSource.ERROR_NO_STATUS_PAGE, recorder.calls.get(0));
        // After each error the listener also gets the shared empty result, the same instance both
        // times.
        assertSame(LoadedResult.empty(), recorder.calls.get(1));
        assertEquals(badPage + " " + FetchSource.ERROR_UNREACHABLE, recorder.calls.get(2));
        assertSame(LoadedResult.empty(), recorder.calls.get(3));
    }
}
