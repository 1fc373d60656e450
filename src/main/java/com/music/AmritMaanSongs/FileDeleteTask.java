package com.music.AmritMaanSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file whose path execute() gets in the background, then tells the callback on the
 * main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void complete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after the delete, and is skipped when the task was cancelled.
        if (callback != null) {
            callback.complete(success);
        }
    }
}
