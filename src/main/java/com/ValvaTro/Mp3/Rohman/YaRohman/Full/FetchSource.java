package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page (/7.html) of a live stream's server: seven comma-separated fields in its
 * body, namely current listeners, status, peak listeners, max listeners, unique listeners, bitrate
 * and song title. A failure is reported to FetchListener.onError(streamUri, code) from the
 * background thread, and LoadedResult.empty() is then delivered as the result.
 */
public final class FetchSource extends AsyncTask<String, Integer, LoadedResult> implements TrackInfoTask {

    interface FetchListener {
        void onLoaded(LoadedResult result);

        void onError(String uri, int code);
    }

    /** The server answered, but with no status page that parses. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -2;

    /**
     * Applies once to the connect, and separately to each wait on a read.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // A server that answers with its stream instead of the page would otherwise never end the read.
    private static final int MAX_PAGE_CHARS = 8192;

    private FetchListener listener;

    public FetchSource(FetchListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected final LoadedResult doInBackground(String... params) {
        final String page;
        try {
            URL stream = new URL(params[0]);
            // The page is asked of the stream's own host and port, and the stream's path and query
            // are dropped. When there is no port, getPort gives -1 and the protocol's default port
            // is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // These servers send a client that is not a browser the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status but 200 counts as no status page, not as unreachable.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(params[0], ERROR_NO_STATUS_PAGE);
                }
                page = read(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(params[0], ERROR_UNREACHABLE);
        }

        // The tags are matched without regard to case; start + 6 skips the six characters of
        // "<body>".
        int start = page.toLowerCase(Locale.US).indexOf("<body>");
        int end = page.toLowerCase(Locale.US).indexOf("</body>");
        // The title is the last field and may hold commas of its own.
        String[] fields = (start >= 0 && end > start) ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(params[0], ERROR_NO_STATUS_PAGE);
        }
        try {
            // The numbers are trimmed, but the title is kept exactly as sent, spaces and all.
            return new LoadedResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return fail(params[0], ERROR_NO_STATUS_PAGE);
        }
    }

    /**
     * Once onCancelled has cleared the listener, errors are no longer reported.
     */
    private LoadedResult fail(String uri, int code) {
        if (listener != null) {
            listener.onError(uri, code);
        }
        return LoadedResult.empty();
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        // Stops at the end of the stream or once MAX_PAGE_CHARS is reached; a single read can
        // carry the page up to 1023 characters past the limit.
        while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) > 0) {
            page.append(buffer, 0, count);
        }
        reader.close();
        return page.toString();
    }

    @Override
    protected final void onPostExecute(LoadedResult result) {
        // A cancelled task never reports.
        if (!isCancelled()) {
            if (listener != null) {
                listener.onLoaded(result);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        // A late fail on the background thread then finds no listener to tell.
        listener = null;
    }
}
