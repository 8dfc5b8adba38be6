/*
 * Deletes the file at its first path on a background thread, then passes File.delete's result to
 * the callback on the main thread.
 */
package com.mivorio.dev27966.app215569;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and a false result means the file was not deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
