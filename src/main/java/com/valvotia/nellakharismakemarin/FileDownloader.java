/*
 * Runs download requests one at a time on a background thread and reports each step as a local
 * broadcast carrying the request's extras. Each file is written beside its target and renamed when
 * complete. Cancel requests skip the queue: they are recorded at once, and the worker checks that
 * record before starting and after each read. After every command a stop job is queued behind its
 * work.
 */
package com.valvotia.nellakharismakemarin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR, each with the extras of its request. A CANCEL request is taken at once and stops the
 * downloads of its URL requested before it.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.example.audioplayer.";
    /**
     * With one thread, requests run in arrival order, and a stop job runs only after the downloads
     * queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Time of the latest cancel request for each URL
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A cancel is stored rather than queued, so it takes effect while an earlier download
            // is still running.
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                if (from != null)
                    cancelTimes.put(from, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            } else {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent, from);
                    }
                });
            }
        }
        // stopSelf with this startId stops the service only if no later command has arrived, so
        // later queued downloads are not cut short.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request, String from) {
        Long cancelTime = cancelTimes.get(from);
        // A cancel applies to requests stamped no later than it, and a request without a timestamp
        // counts as 0. Example: a cancel at 1000 stops requests stamped 900 or 1000, but not 1100.
        return cancelTime != null && cancelTime >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
    }

    private void broadcast(Intent request, String event, long progress, long total, String message) {
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the event to its URL and path.
        intent.putExtras(request);
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        if (message != null) intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request, String from) {
        final String to = request.getStringExtra(PREFIX + "extra.TO_PATH");
        if (from == null || to == null || to.length() == 0) {
            broadcast(request, "ERROR", 0, 0, "Nothing to download");
            return;
        }
        if (isCancelled(request, from)) {
            broadcast(request, "CANCELLED", 0, 0, null);
            return;
        }
        final File target = new File(to);
        // An existing target is reported as downloaded without network access unless OVERWRITE is
        // set.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", target.length(), target.length(), null);
            return;
        }
        broadcast(request, "DOWNLOADING", 0, 0, null);
        // Data goes to a .part file, so the target path only ever holds a finished file.
        final File part = new File(to + ".part");
        try {
            URLConnection connection = new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Any HTTP status other than 200 ends in the ERROR broadcast.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP error " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the check, so "text/html; charset=utf-8" is compared
            // as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);
            // getContentLength gives -1 when no length is sent, and that value is reported as the
            // total.
            final long total = connection.getContentLength();
            File dir = part.getParentFile();
            if (dir != null) dir.mkdirs();
            long done = 0, lastReport = SystemClock.uptimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after every read of up to 16 KB, so a cancel stops a running
                    // download within one buffer.
                    if (isCancelled(request, from)) {
                        out.close();
                        part.delete();
                        broadcast(request, "CANCELLED", done, total, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // PROGRESS is sent at most once per 500 ms of uptime.
                    if (SystemClock.uptimeMillis() - lastReport >= 500) {
                        lastReport = SystemClock.uptimeMillis();
                        broadcast(request, "PROGRESS", done, total, null);
                    }
                }
            }
            // The old target is removed first because renameTo may fail when the destination
            // exists.
            if (target.exists()) target.delete();
            if (!part.renameTo(target)) throw new IOException("Unable to write " + to);
            broadcast(request, "DOWNLOADED", done, total, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast(request, "ERROR", 0, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
