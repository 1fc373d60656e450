/*
 * Fetches one URL per start into a file, in a DownloadTask on AsyncTask's background thread. The
 * task reports through publishProgress: a call with no values means the transfer began, and a pair
 * of values is the bytes so far and the total. onProgressUpdate turns each report into a broadcast
 * from the shared result intent. Failures become ERROR through error(), which stores the message
 * that onPostExecute attaches before finishing.
 */
package com.music.AmritMaanSongs;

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
 * Downloads FROM_URI to TO_PATH, asking for ACCEPT_HEADER. Broadcasts DOWNLOADING when the
 * transfer starts, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES as it goes, then DOWNLOADED;
 * ERROR with ERROR_MESSAGE for an HTTP error status, a Content-Type listed in
 * UNACCEPTABLE_MIME_TYPES or a failed transfer, which keep no file; or CANCELLED. Each carries
 * the extras that it was started with.
 */
public class FileDownloader extends WorkerService {

    private class DownloadTask extends WorkerTask {
        private final Intent intent;
        private String errorMessage;

        DownloadTask(Intent intent, int startId) {
            super(intent, startId, "com.music.AmritMaanSongs.FileDownloader.broadcast.CANCELLED");
            this.intent = intent;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Built before the try so that both the catch and the cancel check can delete a
            // partial file.
            File file = new File(intent.getStringExtra("com.music.AmritMaanSongs.extra.TO_PATH"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI")).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.music.AmritMaanSongs.extra.ACCEPT_HEADER"));
                // Sends the request; a status of 400 or more, e.g. 404, ends the task before any
                // output file is opened.
                int status = connection.getResponseCode();
                if (status >= 400) {
                    return error("HTTP " + status + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.music.AmritMaanSongs.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off before the lookup, so "text/html; charset=utf-8" is
                // compared as "text/html". A missing header or a missing list skips the check.
                if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                    return error("Unacceptable content type " + contentType);
                }
                // no arguments: the transfer starts
                publishProgress();
                // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then
                // carries that -1.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // isCancelled is checked before each read, so a cancel stops the copy within
                    // one buffer; read returns -1 at the end. A 20000-byte body takes at least
                    // three reads of at most 8192 bytes.
                    while (!isCancelled() && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        publishProgress(progressBytes, totalBytes);
                    }
                }
                // A cancelled task keeps no partial file. AsyncTask then calls onCancelled instead
                // of onPostExecute, so CANCELLED goes out and the DOWNLOADED returned below is not
                // broadcast.
                if (isCancelled()) {
                    file.delete();
                }
                return "com.music.AmritMaanSongs.FileDownloader.broadcast.DOWNLOADED";
            } catch (IOException ex) {
                file.delete();
                return error(ex.toString());
            } finally {
                if (connection != null) {
                    // Runs on every return path, the early error returns included.
                    connection.disconnect();
                }
            }
        }

        private String error(String message) {
            errorMessage = message;
            return "com.music.AmritMaanSongs.FileDownloader.broadcast.ERROR";
        }

        @Override
        protected void onPostExecute(String action) {
            // Put on every finish, so it is null when nothing failed.
            result.putExtra("com.music.AmritMaanSongs.extra.ERROR_MESSAGE", errorMessage);
            finish(action);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (values.length == 0) {
                broadcast("com.music.AmritMaanSongs.FileDownloader.broadcast.DOWNLOADING");
            } else {
                // These extras stay in result, so later broadcasts, DOWNLOADED included, carry the
                // last counts.
                result.putExtra("com.music.AmritMaanSongs.extra.PROGRESS_BYTES", values[0]);
                result.putExtra("com.music.AmritMaanSongs.extra.TOTAL_BYTES", values[1]);
                broadcast("com.music.AmritMaanSongs.FileDownloader.broadcast.PROGRESS");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start gets its own task; execute queues it on AsyncTask's serial executor, so
        // downloads and other worker tasks run one at a time.
        new DownloadTask(intent, startId).execute();
        return START_NOT_STICKY;
    }
}
