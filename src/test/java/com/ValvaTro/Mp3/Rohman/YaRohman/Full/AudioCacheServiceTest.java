/*
 * Tests AudioCacheService by sending its action intents and then standing in for the system.
 * deliverStartedServices routes each started-service intent to one controller per class name, and
 * await repeats that with main-looper idles until a condition holds. A loopback HttpServer serves
 * a fixed 40000-byte track, labels .html paths as text/html, and holds "/slow" paths after 1000
 * bytes until a latch opens. The tests cover download with a repeat served from the cache, a
 * refused MIME type, delete, a save and load into a fresh service, and cancelling a download that
 * is still in progress.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ValvaTro.Mp3.Rohman.YaRohman.Full.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService through its intents. The test plays the system's part: it starts each
 * service that the app starts, and serves the tracks from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix shared by the action, broadcast and extra names.
     */
    private static final String P = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.";
    private static final byte[] TRACK = new byte[40000];
    static {
        // Each byte holds the low 8 bits of its index, so data written at a wrong offset fails the
        // byte compare.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
    }

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Controllers are kept by class name so repeated starts reach the same service instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The slow response is held at this latch until a test opens it.
     */
    private final CountDownLatch releaseSlowTrack = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only .html paths get text/html, which is the MIME type the error test expects to be
            // refused.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared even for the slow path, so the client sees an unfinished
            // body while it waits.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    // The wait is bounded at 10 seconds, so a handler cannot hang forever if the
                    // latch is never opened.
                    releaseSlowTrack.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, 1000, TRACK.length - 1000);
                } else {
                    out.write(TRACK);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        newCacheService();
    }

    private void newCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Registering the controller here makes deliverStartedServices route the cache intents to
        // this instance, replacing any earlier one.
        services.put(AudioCacheService.class.getName(), controller);
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Opening the latch lets a handler still holding the slow track finish before the server
        // stops.
        releaseSlowTrack.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // Actions are named prefix + "AudioCache.action." + action, and extras prefix + "extra." +
        // extra name.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, application, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        application.startService(intent);
    }

    /** Starts, as the system would, every service that was asked for. */
    private void deliverStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service seen for the first time is built from its class name and kept for later
            // intents.
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, controller);
            }
            // Each start gets a new, increasing start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds in all; each round delivers started
        // services and idles the looper, since results come back through both.
        for (int i = 0; i < 1000; i++) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent broadcast(String action) {
        // The first matching broadcast wins; the list keeps old broadcasts until cleared.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) return intent;
        }
        return null;
    }

    private File download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        await(() -> broadcast("DOWNLOADED") != null);
        Intent done = broadcast("DOWNLOADED");
        // Clearing keeps this DOWNLOADED from satisfying a later wait.
        shadowOf(application).clearBroadcastIntents();
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        return new File(done.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadStoresTheFileAndASecondRequestFindsItInTheCache() throws Exception {
        String uri = url("/tracks/one.mp3");
        File file = download(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertEquals(CacheItemState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.getItem(uri).downloaded);

        send("DOWNLOAD", "FROM_URI", uri);
        // A single delivery is enough because a cached track is answered at once, and no further
        // service start may follow.
        deliverStartedServices();
        Intent again = broadcast("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), again.getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        String uri = url("/page.html");
        send("DOWNLOAD", "FROM_URI", uri);
        await(() -> broadcast("ERROR") != null);
        Intent error = broadcast("ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The error message has to name the refused type.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItemState.ERROR, cache.getItem(uri).state);
        // getString returns the path the file would have had, and nothing may be left there.
        assertFalse(new File(cache.getString(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/tracks/two.mp3");
        File file = download(uri);
        send("DELETE", "FROM_URI", uri);
        await(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
        // After a delete the item is back to READY and not marked as downloaded.
        assertEquals(CacheItemState.READY, cache.getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // The cache file is loaded first, so the later save writes to the same name.
        send("LOAD_CACHE", "FILENAME", "Test_cache.dat");
        await(() -> broadcast("LOADED") != null);
        String uri = url("/tracks/three.mp3");
        File file = download(uri);
        // The stored int comes back after reloading as the item's position.
        cache.putInt(uri, 1234);
        send("SAVE_CACHE", "FILENAME", "Test_cache.dat");
        await(() -> broadcast("SAVED") != null);

        newCacheService();
        send("LOAD_CACHE", "FILENAME", "Test_cache.dat");
        // Waits until the new instance holds the URI, so the item is read only after the load is
        // done.
        await(() -> cache.contains(uri));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1234, item.position);
        assertEquals(file.getPath(), cache.getString(uri));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        await(() -> broadcast("DOWNLOADING") != null);
        // The cancel is called on the instance while the server still holds most of the track.
        cache.cancelDownload(uri);
        deliverStartedServices();
        // Opening the latch lets the transfer go on, so the service sees the cancel and ends in
        // CANCELLED.
        releaseSlowTrack.countDown();
        await(() -> cache.getItem(uri).state == CacheItemState.CANCELLED);
        assertFalse(new File(cache.getString(uri)).exists());
        // Neither the final file nor its ".part" file may remain after the cancel.
        assertFalse(new File(cache.getString(uri) + ".part").exists());
    }
}
