/*
 * Handles download requests one after another on the IntentService worker, streaming each into a
 * .part file beside the target and renaming it on success. Cancels are recorded in onStartCommand,
 * which runs on the main thread, rather than when the worker reaches them, so a download that is
 * running or queued sees them at once. Each step is answered by a local broadcast that copies the
 * request's extras and adds byte counts and, on error, a message.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP into TO_PATH, one request at a time, and answers with the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, each carrying the request's
 * extras. A CANCEL stops the downloads of its FROM_URI requested before it.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** The latest cancel time for each address. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded when the cancel arrives rather than when it is dequeued, so it takes effect
            // while an earlier download is still running.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel is still queued; onHandleIntent then returns without doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its address stops
        // it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void reply(Intent request, String event, long progress, long total, String error) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as FROM_URI and TO_PATH, so receivers know which
        // download the answer is about.
        broadcast.putExtras(request);
        broadcast.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
        broadcast.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        if (error != null) broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        String from = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(request)) {
            reply(request, "CANCELLED", 0, 0, null);
            return;
        }
        // Unless OVERWRITE is set, an existing target is reported as downloaded, with its length
        // as both counts and no network use.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            reply(request, "DOWNLOADED", target.length(), target.length(), null);
            return;
        }
        reply(request, "DOWNLOADING", 0, 0, null);
        // Writing to a .part file keeps a partial download from counting as finished, because the
        // check above looks only at the target.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // The connect timeout is 10 seconds and each read may wait 20 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, becomes an ERROR that carries the code,
            // the message and the address.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: text/HTML;
            // charset=utf-8 is tested as text/html.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }
            // This is -1 when the server sends no length, and the PROGRESS broadcasts then carry
            // that negative total.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked on each chunk, so a cancel stops the download within one read.
                    if (isCancelled(request)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // PROGRESS goes out at most every 250 ms; the first chunk always reports
                    // because lastReport starts at 0.
                    if (System.currentTimeMillis() - lastReport >= 250) {
                        lastReport = System.currentTimeMillis();
                        reply(request, "PROGRESS", done, total, null);
                    }
                }
            }
            // After leaving the loop on a cancel, the partial file is deleted and the bytes
            // written so far are reported.
            if (isCancelled(request)) {
                part.delete();
                reply(request, "CANCELLED", done, total, null);
            } else if (part.renameTo(target)) {
                // A final PROGRESS with equal counts lets a listener reach 100 percent before
                // DOWNLOADED.
                reply(request, "PROGRESS", done, done, null);
                reply(request, "DOWNLOADED", done, done, null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed rename, removes the partial file and reports ERROR
            // with zero counts and the exception's message, or its text when it has no message.
            part.delete();
            reply(request, "ERROR", 0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // The connection is released whether the download succeeded, was cancelled or failed.
            if (connection != null) connection.disconnect();
        }
    }
}
