/*
 * Deletes the given paths on a background thread and hands the callback, on the main thread, true
 * only if every delete succeeded. Every path is tried even after a failure, and an empty list
 * gives true.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, and the &= in the loop turns it false at the first failed delete while the
        // remaining paths are still tried.
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
