package com.dalberex.baraa7;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The & operator tries every path even after a failure. A missing file counts as a
            // failure; no paths give true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread; the callback must not be null.
        callback.onResult(result);
    }
}
