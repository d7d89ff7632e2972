/*
 * Handles each start intent on the IntentService worker thread. onHandleIntent opens the track's
 * bytes from the assets, a URL or a local file. copyToMediaStore writes them into the shared
 * folder for the requested type and returns the media-store uri, which RingtoneManager then makes
 * the default. Any IOException or RuntimeException along that path ends in the ERROR broadcast and
 * a failure toast instead. tell posts its toast to the main looper rather than showing it from the
 * worker.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder (RINGTONE_TYPE), registers
 * it with the media store and makes it the default sound of that type. It broadcasts RINGTONE_SET
 * or ERROR, and tells the user the result.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing the extra and broadcast names with the full class name keeps them distinct from
     * other apps' names.
     */
    private static final String PREFIX = "com.ValvaTro.Mp3.Rohman.YaRohman.Full.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when the extra is missing; the isAsset call then throws a NullPointerException,
        // which the catch handles, and the failure message uses an empty title.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Assets sit under the playlist's folder, as the player opens them.
            String path = (item.isAsset() && !TextUtils.isEmpty(folder) ? folder + "/" : "") + item.uri;
            // Asset tracks are read through the AssetManager, a path containing "://" through a
            // URL stream, and anything else as a local file. For example, asset "a.mp3" under
            // folder "songs" opens "songs/a.mp3".
            InputStream in = (item.isAsset() ? getAssets().open(path)
                    : path.contains("://") ? new URL(path).openStream() : new FileInputStream(path));
            // The last path segment becomes the file name, e.g. "songs/a.mp3" gives "a.mp3".
            Uri uri = copyToMediaStore(in, new File(path).getName(), item.title, type);
            // A SecurityException here, as when the app may not write system settings, is a
            // RuntimeException and lands in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
            tell(getString(R.string.sound_set, item.title));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendBroadcast(new Intent(BROADCAST_ERROR));
            tell(getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
        }
    }

    private Uri copyToMediaStore(InputStream in, String name, String title, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder.
        String dir = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // An extension with no known MIME type leaves MIME_TYPE unset.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mime != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        }
        // For each of the three known types exactly one of these flags is true, and the copy is
        // never marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // From API 29 the file is created through the media store with RELATIVE_PATH, and the
        // bytes are written through the resolver. Older versions write the file directly and
        // register its absolute path as DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, resolver.openOutputStream(uri));
            return uri;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * Closes both streams in finally, so callers hand over ownership of both, even when a read or
     * write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** The screens' receivers show nothing, so the service tells the user itself. */
    private void tell(final String message) {
        // Posting to the main looper shows the toast from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
