/*
 * Runs one download per request on the IntentService worker thread. onHandleIntent first answers
 * DOWNLOADING. It then either stops early for an existing file, or opens the connection, checks
 * the status and content type, and hands the body to copy. copy sends progress answers through
 * progress. onDestroy runs on the main thread and sets the stopped flag, which copy polls between
 * reads. That flag is the only state the two threads share. Every answer reuses the request
 * intent, so extras put on it stay on all later answers for that request.
 */
package com.zalveto.akasi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread. It answers DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED when the service is stopped mid-download,
 * and ERROR (ERROR_MESSAGE) for an HTTP error status, a content type listed in
 * UNACCEPTABLE_MIME_TYPES or an I/O failure. Every answer carries the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * At 250 ms, a copy sends about four PROGRESS answers per second, plus a final one.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * volatile makes the main thread's write visible to the worker thread's loop in copy.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy, so a running copy stops at its next chunk and the
        // request is answered CANCELLED.
        stopped = true;
        super.onDestroy();
    }

    private void answer(Intent request, String result) {
        AudioCacheSaver.answer(this, request, "com.zalveto.akasi.FileDownloader.broadcast." + result);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.zalveto.akasi.extra.TO_PATH"));
        answer(intent, "DOWNLOADING");
        // An existing file counts as done unless OVERWRITE is true. The caller then sees
        // DOWNLOADING followed directly by DOWNLOADED.
        if (!intent.getBooleanExtra("com.zalveto.akasi.extra.OVERWRITE", false) && file.exists()) {
            answer(intent, "DOWNLOADED");
            return;
        }
        String error = null;
        URLConnection connection = null;
        try {
            connection = new URL(intent.getStringExtra("com.zalveto.akasi.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.zalveto.akasi.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only HTTP connections have a status code. For a file: URI this check is skipped.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status of 400 or more becomes the error, and the body is not copied; for
                // example, 404 gives "HTTP 404 Not Found".
                if (http.getResponseCode() >= 400)
                    error = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
            }
            String type = connection.getContentType();
            List<String> unacceptable =
                    intent.getStringArrayListExtra("com.zalveto.akasi.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is matched without its parameters and in lower case: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so list entries must be lower case.
            if ((error == null) && (type != null) && (unacceptable != null) &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                error = "Unacceptable content type " + type;
            // copy returns false only when stopped. That case returns before the ERROR or
            // DOWNLOADED answer, though finally still disconnects.
            if (error == null && !copy(connection, file, intent)) {
                answer(intent, "CANCELLED");
                return;
            }
        } catch (IOException e) {
            // This includes an exception thrown inside copy after it has removed the partial file.
            error = e.toString();
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
        if (error != null) {
            intent.putExtra("com.zalveto.akasi.extra.ERROR_MESSAGE", error);
            answer(intent, "ERROR");
        } else {
            answer(intent, "DOWNLOADED");
        }
    }

    /**
     * Copies the body into the file with PROGRESS answers at most every PROGRESS_INTERVAL_MS and
     * once at the end. Returns false when the service was stopped before the copy ended; a copy
     * that does not end leaves no partial file.
     */
    private boolean copy(URLConnection connection, File file, Intent request) throws IOException {
        // This is -1 when the length is unknown, and it is passed on as TOTAL_BYTES unchanged.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[16384];
        boolean copied = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // stopped is checked before each read, so a stop takes effect after at most one more
            // blocking read; -1 ends the loop.
            for (int count; !stopped && (count = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    progress(request, done, total);
                }
            }
            copied = !stopped;
        } finally {
            // try-with-resources has already closed both streams here, even when a read or write
            // threw, so the partial file can be removed.
            if (!copied) file.delete();
        }
        // For example, 40000 bytes arriving within 250 ms gives one PROGRESS at 16384 and this
        // final one at 40000.
        if (copied)
            progress(request, done, total);
        return copied;
    }

    private void progress(Intent request, long done, long total) {
        // These overwrite the previous counts on the same request, so later answers, including
        // DOWNLOADED, carry the latest values.
        request.putExtra("com.zalveto.akasi.extra.PROGRESS_BYTES", done);
        request.putExtra("com.zalveto.akasi.extra.TOTAL_BYTES", total);
        answer(request, "PROGRESS");
    }
}
