package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, asking for ACCEPT_HEADER and refusing a response whose
 * type is in UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED, each with the request's
 * extras. CANCEL (FROM_URI, TIMESTAMP) cancels the downloads of that URI requested up to TIMESTAMP,
 * queued or running; a download that doesn't end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends CacheIntentService {
    /**
     * Sent like a download request but recorded in onStartCommand. Its queued copy does nothing.
     */
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** The time of the latest cancel of each URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /** A cancel is taken at once, on the main thread, not queued behind the download it cancels. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP means now. A later cancel of the same URI replaces an earlier
            // one. The map is concurrent because it is written here on the main thread and read on
            // the worker thread.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as time 0, so any cancel of its URI covers it. A
        // request after the cancel time goes on: with a cancel at 1000, a request at 1001 runs.
        return cancelled || (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Already recorded in onStartCommand; here it only takes its turn in the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Checked before any broadcast, so a cancelled queued request sends only CANCELLED and
        // touches no file.
        if (isCancelled(intent)) {
            send(reply(BROADCAST + "CANCELLED", intent));
            return;
        }
        send(reply(BROADCAST + "DOWNLOADING", intent));

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String result = "DOWNLOADED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299 is an error: 404 / 100 = 4 and 304 / 100 = 3.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportTime = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked once per block of up to 8192 bytes, so a cancel stops the download
                    // before the next write.
                    if (isCancelled(intent)) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress is reported for the first block, then at most twice a second.
                    if (progressBytes == count || SystemClock.uptimeMillis() - reportTime >= 500) {
                        reportTime = SystemClock.uptimeMillis();
                        send(reply(BROADCAST + "PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Any I/O failure ends as ERROR with the exception's message, which may be null. A
            // null message leaves ERROR_MESSAGE out.
            result = "ERROR";
            errorMessage = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!"DOWNLOADED".equals(result)) {
            // Removes a partial file, so only DOWNLOADED leaves a file behind. The file may not
            // exist when the request failed before opening it.
            file.delete();
        }
        // result names the broadcast sent: DOWNLOADED, CANCELLED or ERROR.
        Intent broadcast = reply(BROADCAST + result, intent);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        send(broadcast);
    }
}
