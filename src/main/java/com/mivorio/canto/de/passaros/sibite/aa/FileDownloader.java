/*
 * An IntentService that downloads one URI at a time to a file through HttpFetcher.download. It
 * reports DOWNLOADING, PROGRESS, COMPLETE, ERROR and CANCELLED through LocalBroadcastManager, and
 * each broadcast carries the request intent's extras plus the URI. Cancel intents are handled in
 * onStartCommand on the main thread, before queuing. A cancel matching the running request sets
 * the volatile cancel flags and stops the service. A cancel for another URI is stored in
 * cancelledInQueue, so onHandleIntent skips that request when it comes up. onHandleIntent
 * publishes currentUrl and currentTimestamp, which onStartCommand reads to decide which request a
 * cancel targets.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader
        extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_COMPLETE = "com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.canto.de.passaros.sibite.aa.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.mivorio.canto.de.passaros.sibite.aa.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.canto.de.passaros.sibite.aa.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.canto.de.passaros.sibite.aa.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.canto.de.passaros.sibite.aa.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.canto.de.passaros.sibite.aa.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.canto.de.passaros.sibite.aa.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.canto.de.passaros.sibite.aa.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.canto.de.passaros.sibite.aa.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.canto.de.passaros.sibite.aa.extra.TOTAL_BYTES";

    /**
     * Assigned in onCreate, and every broadcast goes through it, so no broadcast may be sent
     * before onCreate runs.
     */
    LocalBroadcastManager broadcastManager = null;
    /**
     * Written by onStartCommand or onDestroy and read by the worker thread in onHandleIntent;
     * volatile so the worker sees the write.
     */
    private volatile boolean cancelled = false;
    /**
     * Timestamp of the request being or last handled, 0 when its intent had none; cancels stamped
     * earlier than it are not applied to the running download.
     */
    private volatile long currentTimestamp = 0;
    /**
     * URI of the request being or last handled; it is not cleared afterwards.
     */
    private volatile String currentUrl;
    /** Cancel times of requests cancelled while they waited in the queue, by URI. */
    private final Map<String, Long> cancelledInQueue = new ConcurrentHashMap<>();

    /**
     * Callback of the latest download, replaced on each download so a cancel reaches the fetcher
     * through the callback's flag.
     */
    ProgressBroadcaster progress;

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * Downloads a file.
     *
     * @param uri Source Uri
     * @param path Path to download the file into.  If a directory is specified, the filename will be based on the url
     * @param acceptHeader Accept header to send
     * @param illegalContentType MIME types to reject - for instance, text/html
     * @param overwrite whether to overwrite a file if it exists at the path
     * @param source intent whose extras are copied into the broadcasts
     * @return downloaded file, if successful.  Null if not
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> illegalContentType, boolean overwrite, Intent source) {
        // A missing URI or path gives null with no broadcast.
        if (uri == null || path == null) {
            return null;
        }

        File f = new File(path);
        if (f.isDirectory()) {
            String name = URLUtil.guessFileName(uri, null, null);
            if (name == null) {
                // Unchecked, so the IOException handler below does not catch it and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, name);
        }
        // With overwrite false, an existing file is returned unfetched, so onHandleIntent reports
        // it as COMPLETE.
        if (!overwrite && f.exists()) {
            return f;
        }

        WifiManager.WifiLock wl = null;

        try {
            // A full Wi-Fi lock keeps Wi-Fi on during the transfer; with reference counting off,
            // one release frees it.
            wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wl != null) {
                wl.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            final String destinationPath = f.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (source != null) {
                broadcast.putExtras(source.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, uri);
            broadcast.putExtra(EXTRA_TO_PATH, destinationPath);
            // DOWNLOADING carries the resolved absolute destination and is sent before any bytes
            // are fetched.
            broadcastManager.sendBroadcast(broadcast);

            // The copy of the source intent lets progress broadcasts carry the request's extras.
            progress = new ProgressBroadcaster(uri, new Intent(source));

            HttpFetcher.download(uri, f, acceptHeader, illegalContentType, progress);
            return f;
        } catch (IOException ex) {
            ex.printStackTrace();

            // Any IOException from the fetch becomes one ERROR broadcast and a null result.
            broadcastError(uri, ex.getMessage(), source);
        } finally {
            // The finally block drops the lock on success, on IOException and on unchecked
            // exceptions alike.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return null;
    }

    /**
     * Called only from onHandleIntent, which sends it once per cancelled request.
     */
    private void broadcastCancelled(String uri, Intent extras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcast.putExtras(extras.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message may be null when the exception had none.
     */
    private void broadcastError(String uri, String message, Intent extras) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcast.putExtras(extras.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running download stops at its next progress report.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only to keep the start ids in order.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in volatile fields so onStartCommand can match incoming cancels against this
        // request.
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> illegalContentType = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Bad parameters give only ERROR, with no DOWNLOADING broadcast before it.
        if (currentUrl == null || path == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A request cancelled in the queue after it was made is not downloaded.
        Long cancelTime = cancelledInQueue.remove(currentUrl);
        // A queued cancel applies when it had no timestamp (0) or was made at or after this
        // request. A cancel at 500 skips a request stamped 400 but not one stamped 600. The remove
        // consumes the entry either way.
        boolean queuedCancel = cancelTime != null && (cancelTime == 0 || cancelTime >= currentTimestamp);
        File f = queuedCancel ? null : downloadFile(currentUrl, path, acceptHeader, illegalContentType, overwrite, intent);
        // Checked before the result, so a cancelled download is reported as CANCELLED even if a
        // file was returned. This is the one CANCELLED broadcast of a cancelled download.
        if (cancelled || queuedCancel) {
            broadcastCancelled(currentUrl, intent);
            return;
        }

        // A null result here means downloadFile hit an IOException and has already sent ERROR.
        if (f != null) {
            String uri = currentUrl;
            String destinationPath = f.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_COMPLETE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, uri);
            broadcast.putExtra(EXTRA_TO_PATH, destinationPath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // 0 stands for a cancel sent without a timestamp, which passes the age check
                // below.
                long th = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean timestampValid = !(th != 0 && currentTimestamp != 0 && th < currentTimestamp);
                // A null URI cancels whatever is running. A non-empty URI cancels only when it
                // matches currentUrl and is not older: a cancel at 300 against a download at 400
                // falls through and is queued instead. An empty URI does nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUrl) && timestampValid)) {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                    // Stops the service, and onDestroy then sets the same flags again.
                    stopSelf();
                } else if (uri.length() > 0) {
                    // Not running (yet): the queued request is skipped when its turn comes.
                    cancelledInQueue.put(uri, th);
                }
            }
        }
        // Every intent goes to the superclass, which queues it for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * HttpFetcher callback that turns progress reports into PROGRESS broadcasts and hands the
     * cancel flag back to the fetcher.
     */
    private final class ProgressBroadcaster implements HttpFetcher.ProgressCallback {
        /**
         * Set by onStartCommand and onDestroy; once it is true, no PROGRESS broadcasts are sent.
         */
        boolean cancelled = false;
        private String url = "";
        private Intent sourceIntent;
        private long totalBytes = 0;

        ProgressBroadcaster(String url, Intent sourceIntent) {
            this.url = url;
            this.sourceIntent = sourceIntent;
        }

        /**
         * 100 MB total gives a 5 MB chunk, while 10 MB or an unknown total of 0 gives the 2 MB
         * floor.
         */
        @Override
        public final int getChunkSize() {
            // report every 5% or every 2 MB, whichever is larger
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, url);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // The fetcher gets the cancel state whether or not a broadcast was sent.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0, so chunks use the 2 MB floor and PROGRESS
            // reports a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
