/*
 * Deletes each given path on a background thread. It then hands one combined result to the
 * listener on the main thread.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener, on the main thread, whether all are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            final File file = new File(path);
            // A failed delete counts as a failure only when the file still exists, so a path that
            // was already missing counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must not be null.
        listener.onDeleteFinished(success);
    }
}
