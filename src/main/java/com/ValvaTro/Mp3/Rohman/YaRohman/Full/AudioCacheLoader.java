package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME that AudioCacheSaver wrote and broadcasts LOADED with
 * FILENAME and the map in AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
        // Starts as LOADED; only a read failure other than a missing file turns it into ERROR, and
        // then no AUDIO_CACHE extra is sent.
        final Intent status = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.LOADED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", filename);
        try {
            // openFileInput throws FileNotFoundException when nothing has been saved yet; that
            // case is caught first, ahead of IOException, which it extends.
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                status.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            status.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            // A truncated file ends in EOFException, an IOException, so it reports ERROR rather
            // than a partial map.
            e.printStackTrace();
            status.setAction("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(status);
    }
}
