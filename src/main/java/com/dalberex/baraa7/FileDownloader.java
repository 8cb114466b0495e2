package com.dalberex.baraa7;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR (with
 * ERROR_MESSAGE) or CANCELLED, each with the request's extras.
 */
public class FileDownloader extends CacheHelperService {
    /**
     * Least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.dalberex.baraa7.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.dalberex.baraa7.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // Checked before any connection is made, so an existing file is never touched without
            // OVERWRITE.
            if (!intent.getBooleanExtra("com.dalberex.baraa7.extra.OVERWRITE", false) && target.exists()) {
                throw new IOException("File exists: " + target);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dalberex.baraa7.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code but 200 fails, including 206 or 304.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and the case lowered, so listed types must be lower case.
            // Example: "Audio/MPEG; charset=x" gives "audio/mpeg". A missing header gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            List<String> unacceptable = intent.getStringArrayListExtra("com.dalberex.baraa7.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            // Sent only after every check passes, so an ERROR from a check is never preceded by
            // DOWNLOADING.
            broadcast(intent, "DOWNLOADING");
            if (!copy(intent, connection, target)) {
                // A stopped download leaves no partial file.
                target.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The message is the exception's toString, which includes its class name.
            broadcast(intent, "ERROR", new Intent().putExtra("com.dalberex.baraa7.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the reply into the file with PROGRESS broadcasts; false when stopped mid-way.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File target) throws IOException {
        // -1 when the server gives no length; then done never equals total and only the interval
        // triggers PROGRESS.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at 0 makes the first chunk always broadcast.
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                // Checked before each write, so nothing more is written once the service is
                // stopped.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // Example: with a chunk every 100 ms, about every fifth chunk sends PROGRESS, plus
                // one when done reaches a known total.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                    lastProgress = now;
                    broadcast(intent, "PROGRESS", new Intent()
                            .putExtra("com.dalberex.baraa7.extra.PROGRESS_BYTES", done)
                            .putExtra("com.dalberex.baraa7.extra.TOTAL_BYTES", total));
                }
            }
        }
        // A stop after the last chunk also counts as cancelled.
        return !cancelled;
    }
}
