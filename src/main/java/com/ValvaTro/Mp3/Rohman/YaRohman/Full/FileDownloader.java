/*
 * An IntentService with a volatile cancel mark, which the main thread sets and the worker thread
 * polls between reads. onStartCommand records a CANCEL for one URI and still queues that intent.
 * onHandleIntent ignores any intent that has an action, so only action-less intents start
 * downloads. Each download streams into a ".part" file and checks the mark after every chunk. It
 * finishes by deleting the part file or renaming it into place, then sends the matching broadcast.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on its own thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The file is written beside TO_PATH and renamed
 * once complete, so TO_PATH only ever holds a whole download.
 */
public class FileDownloader extends IntentService {

    /** URI whose download is to stop, set by the CANCEL action. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is caught here, on the main thread, because onHandleIntent is busy with the download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one URI is remembered, so a later CANCEL overwrites an earlier one that has not yet
        // been acted on.
        if (intent != null && "com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI");
        }
        // The CANCEL intent is queued as well; it reaches onHandleIntent later and returns at the
        // action check.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ACCEPT_HEADER");
        final ArrayList<String> refusedTypes =
                intent.getStringArrayListExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.UNACCEPTABLE_MIME_TYPES");
        // Resets the mark so a cancel aimed at an earlier download does not stop this one.
        cancelledUri = null;

        final Intent downloading = broadcast("DOWNLOADING", fromUri);
        downloading.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        // For example, a TO_PATH of "/x/song.mp3" is written as "/x/song.mp3.part" until complete.
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            final String type = connection.getContentType();
            // Only the media type is compared, without its parameters. For example, "text/html;
            // charset=UTF-8" becomes "text/html".
            if (type != null && refusedTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + ": refused content type " + type);
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The mark is checked after each read, so a cancel takes effect within one
                    // chunk of up to 8192 bytes. The chunk just read is not written.
                    if (fromUri.equals(cancelledUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the streams close, so that the outcome is decided after the read
            // loop ends. A cancelled download leaves no part file.
            if (fromUri.equals(cancelledUri)) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            // The rename is what makes TO_PATH appear, and only with the whole file.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException(fromUri + ": cannot write " + toPath);
            }
            final Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.TO_PATH", toPath);
            downloaded.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Non-200 answers, refused content types and a failed rename all arrive here as
            // IOExceptions. The part file is removed, and the message is the exception's
            // toString().
            part.delete();
            final Intent error = broadcast("ERROR", fromUri);
            error.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The action name ends with the state, for example "...FileDownloader.broadcast.DOWNLOADED".
     * Every broadcast carries FROM_URI so receivers can match it to their track.
     */
    private static Intent broadcast(String name, String fromUri) {
        final Intent intent = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FROM_URI", fromUri);
        return intent;
    }
}
