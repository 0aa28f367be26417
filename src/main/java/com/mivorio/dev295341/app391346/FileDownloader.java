/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * fetches a URI over HTTP into a file while a Wi-Fi lock is held. Every stage is reported as a
 * local broadcast (downloading, progress, error, downloaded, cancelled) that carries the request's
 * own extras. Cancel intents are handled in onStartCommand on the main thread: they either flag
 * the running download through the shared volatile cancel fields, or record the URI so
 * onHandleIntent skips it when it is dequeued. ProgressBroadcaster receives byte counts from
 * HttpDownloader and hands the cancel flag back through its return value.
 */
package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * Optional request extras: the Accept header to send, a list of rejected MIME types, and
     * whether an existing file is replaced.
     */
    public static final String KEY_ACCEPT_HEADER = "com.mivorio.dev295341.app391346.extra.ACCEPT_HEADER";
    public static final String KEY_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev295341.app391346.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String KEY_OVERWRITE = "com.mivorio.dev295341.app391346.extra.OVERWRITE";

    /**
     * Used both in request intents and in every outgoing broadcast.
     */
    public static final String KEY_FROM_URI = "com.mivorio.dev295341.app391346.extra.FROM_URI";
    public static final String KEY_TO_PATH = "com.mivorio.dev295341.app391346.extra.TO_PATH";
    public static final String KEY_ERROR_MESSAGE = "com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE";
    public static final String KEY_PROGRESS_BYTES = "com.mivorio.dev295341.app391346.extra.PROGRESS_BYTES";
    public static final String KEY_TOTAL_BYTES = "com.mivorio.dev295341.app391346.extra.TOTAL_BYTES";

    /**
     * A cancel carries KEY_FROM_URI and optionally KEY_TIMESTAMP; a null URI cancels whatever is
     * running.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev295341.app391346.FileDownloader.action.CANCEL";
    public static final String KEY_TIMESTAMP = "com.mivorio.dev295341.app391346.extra.TIMESTAMP";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev295341.app391346.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev295341.app391346.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app391346.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev295341.app391346.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev295341.app391346.FileDownloader.broadcast.CANCELLED";


    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String currentUrl;
    private volatile long timestamp;
    /**
     * Reset at the start of each request; set by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;
    // URIs cancelled while queued, skipped when their turn comes
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast has a
     * manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy flag it so the current transfer
     * sees a cancel.
     */
    ProgressBroadcaster progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already present file, or null when an argument is missing or an
     * IOException occurs (the error is broadcast). If toPath is a directory, the name is guessed
     * from the URI, so a URI ending in /report.pdf saved into dir gives dir/report.pdf. An
     * undeterminable name throws instead of broadcasting.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        boolean success = false;
        File result = new File(toPath);
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }
        if (!overwrite && result.exists()) {
            // Cached copy exists and caller requested no overwrite - success.
            return result;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock is unsupported, the download goes on without it.
                    e.printStackTrace();
                }
            }

            // Announce that the download has started.
            String path = result.getAbsolutePath();
            {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // Copies the request extras so receivers can match the broadcast to their
                    // request; KEY_FROM_URI and KEY_TO_PATH are then set to the resolved values.
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra(KEY_FROM_URI, fromUri);
                broadcast.putExtra(KEY_TO_PATH, path);
                broadcastManager.sendBroadcast(broadcast);
            }

            // The copied intent gives progress broadcasts the request extras; storing the callback
            // in the field lets a cancel reach it.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(sourceIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The MIME check runs before the body is read. A match disconnects and throws
                // FileNotFoundException, an IOException, so the catch below sends ERROR.
                if (unacceptableMimeTypes != null
                        && HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, result, progressListener);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // Released only if held, since acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Null tells onHandleIntent not to send DOWNLOADED.
        if (success) {
            return result;
        } else {
            return null;
        }
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // This overload copies the extras out of the request intent.
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra(KEY_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra(KEY_FROM_URI, fromUri);
        broadcast.putExtra(KEY_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active callback so a transfer in progress can stop when
        // the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are also queued here after onStartCommand passes them on; they are
        // ignored.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        cancelled = false;
        currentUrl = intent.getStringExtra(KEY_FROM_URI);
        // Consumes a cancel queued earlier for this URI; remove returns true only if the URI was
        // present.
        cancelled |= cancelledUris.remove(currentUrl);
        timestamp = intent.getLongExtra(KEY_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(KEY_TO_PATH);
        String acceptHeader = intent.getStringExtra(KEY_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(KEY_UNACCEPTABLE_MIME_TYPES);
        // Defaults to replacing an existing file.
        boolean overwrite = intent.getBooleanExtra(KEY_OVERWRITE, true);

        // A missing URI or path still gets an ERROR broadcast carrying the request extras.
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A request cancelled before its turn skips the download but still gets one CANCELLED
        // broadcast.
        File file = cancelled ? null : downloadFile(currentUrl, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);
        // Checked after the download because a cancel can arrive mid-transfer. A null file has
        // already broadcast its error, so nothing more is sent.
        if (cancelled) {
            broadcastCancelled(currentUrl, intent);
        } else if (file != null) {
            String fromUri = currentUrl;
            String path = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(KEY_FROM_URI, fromUri);
            broadcast.putExtra(KEY_TO_PATH, path);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // download is in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(KEY_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(KEY_TIMESTAMP, 0);
                // A cancel applies unless both timestamps are set and the cancel is older. For a
                // download at 1000, a cancel at 900 is ignored, while one at 1000 or 0 applies.
                boolean cancelMatch = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUrl) && cancelMatch) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // the download reports CANCELLED once, when it stops; queued ones go on
                } else if (!fromUri.equals(currentUrl)) {
                    cancelledUris.add(fromUri);
                }
            }
        }

        // The cancel intent still goes to the queue and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * HttpDownloader callback for one download: it broadcasts progress and reports cancellation.
     */
    private final class ProgressBroadcaster implements HttpDownloader.DownloadCallback {
        volatile boolean cancelled;
        private String url;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressBroadcaster(String url, Intent intent) {
            this.url = url;
            sourceIntent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast; the true return hands the flag
            // back to HttpDownloader.
            if (!cancelled) {
                broadcastProgress(url, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called the total is 0, so progress broadcasts report 0 and the
            // interval is the 2 MB floor.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // Update 5% or 2Mb, whichever is larger.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Attaches the request's extras so receivers can tell which download the progress
            // belongs to.
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(KEY_FROM_URI, fromUri);
        broadcast.putExtra(KEY_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(KEY_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
