/*
 * Runs on the IntentService worker thread, one intent at a time, so saves queued for the same file
 * are written in the order they were sent. MODE_PRIVATE replaces the file's previous contents on
 * each save.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME");
        final AudioCacheMap cache =
                intent.getParcelableExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.AUDIO_CACHE");
        // Stays "SAVED" unless an IOException occurs. The value becomes the last part of the
        // broadcast action.
        String result = "SAVED";
        try {
            final DataOutputStream out =
                    new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            // The finally block flushes the buffered bytes and releases the file even when writeTo
            // throws.
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Because the action is built from result, receivers must register for both the SAVED and
        // the ERROR actions, and use FILENAME to tell saves apart.
        final Intent status = new Intent("com.ValvaTro.Mp3.Rohman.YaRohman.Full.AudioCacheSaver.broadcast." + result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.extra.FILENAME", filename);
        sendBroadcast(status);
    }
}
