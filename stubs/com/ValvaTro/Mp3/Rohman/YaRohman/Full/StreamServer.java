/*
 * Stand-in for the live stream's radio server, which can't be had here: a small HTTP server on this
 * machine's loopback address. It serves a PLS playlist naming its stream (any path ending in .pls),
 * the stream itself (/stream: endless silent MP3 at BITRATE kbit/s) and the status page /7.html,
 * computed from its own state. `main` takes the port from the app's setting
 * src/main/res/values/stream_server.xml (run it from the checkout's root).
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamServer implements HttpHandler {
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Silence, endless";

    // One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, all side info zero: silence.
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    private static final long FRAME_MILLIS = 26;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    /** Starts serving on 127.0.0.1:port; port 0 takes a free one. */
    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String body;
            synchronized (listeners) {
                // The second field, the stream status, is always 1 in this stub, whatever the
                // stream does; the real server reports 0 there while no source feeds its stream,
                // so a stream that has gone down never shows on this page.
                body = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + new HashSet<InetAddress>(listeners).size() + "," + BITRATE + "," + SONG_TITLE;
            }
            send(exchange, "text/html", "<html><body>" + body + "</body></html>");
        } else if (path.endsWith(".pls")) {
            send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:" + getPort()
                    + "/stream\nTitle1=" + SONG_TITLE + "\nLength1=-1\nVersion=2\n");
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Sends silent frames in real time until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        String setting = new String(Files.readAllBytes(Paths.get("src/main/res/values/stream_server.xml")),
                StandardCharsets.UTF_8);
        Matcher address = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/").matcher(setting);
        if (!address.find()) {
            throw new IllegalStateException("no http://127.0.0.1:PORT/ address in stream_server.xml");
        }
        StreamServer server = new StreamServer(Integer.parseInt(address.group(1)));
        System.out.println("Stream server on http://127.0.0.1:" + server.getPort()
                + "/ (listen.pls, stream, 7.html); stop with Ctrl-C");
    }
}
