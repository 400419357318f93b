/*
 * Downloads one URL per queued intent to a file path or directory, and reports each stage through
 * local broadcasts that carry the request's extras. onHandleIntent reads the extras on the worker
 * thread, and downloadFile picks the destination file and holds a Wi-Fi lock. It then hands the
 * transfer to Downloader.download with a ProgressListener, which broadcasts progress and returns
 * the cancel flag on every report. onStartCommand runs before an intent is queued and matches
 * CANCEL actions against the volatile fromUri and timestamp of the running download. Both
 * onStartCommand and onDestroy set cancelRequested and the listener's cancelled flag, which the
 * worker then reads.
 */
package com.ixlerel.dev6308.app609973;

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

public class FileDownloader extends IntentService {
    /**
     * The name passed here is the name IntentService gives its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this instance, so broadcasts depend on onCreate having run
        // first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running on the worker thread sees these flags through reportProgress,
        // and onHandleIntent then broadcasts CANCELLED.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * A new listener is made for each download, and Downloader calls it for the total size, the
     * chunk size and each progress step.
     */
    final class ProgressListener implements Downloader.DownloadListener {

        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        /**
         * Set from onStartCommand or onDestroy and read on the worker thread inside
         * reportProgress.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // Returns true once cancelled so Downloader is told about it; no progress broadcast is
            // sent after that.
            return cancelled;
        }

        // 5% of the total size, but never less than 2 MiB
        @Override
        public final int getChunkSize() {
            // For 100 MiB (104857600 bytes), 5% is 5242880, which is returned. For 10 MiB, 5% is
            // 524288, so 2097152 is returned. If setTotalBytes was never called, the total is 0
            // and 2 MiB is used.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
    }

    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download and read by onStartCommand to mark the running transfer as
     * cancelled.
     */
    ProgressListener progressListener;

    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread, so they are volatile.
     */
    private volatile boolean  cancelRequested;
    private volatile String   fromUri;
    private volatile long     timestamp;

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
        // A missing timestamp is stored as 0, and the cancel check then accepts a cancel sent at
        // any time.
        timestamp = intent.getLongExtra("com.ixlerel.dev6308.app609973.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.ixlerel.dev6308.app609973.extra.UNACCEPTABLE_MIME_TYPES");
        // With overwrite false, an existing destination file is returned as it is, and nothing is
        // downloaded.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev6308.app609973.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) { // not having valid source file or destination path
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means downloadFile has already broadcast an ERROR, so nothing more is sent
        // here.
        File destination = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // Cancellation is checked before success, so a cancelled download reports CANCELLED even
        // when a file was returned.
        if (cancelRequested) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (destination != null) {
            broadcastDownloaded(fromUri, destination.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPathOrDirectory, final String acceptHeader, final Collection<String> unacceptableTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPathOrDirectory == null) {
            return null;
        }

        File destination = new File(toPathOrDirectory);

        // When given a directory, the file name is guessed from the URL alone, with no content
        // disposition or MIME type.
        if (destination.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);

            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            destination = new File(destination, guessedFileName);
        }

        // The existing file counts as a success, so the caller broadcasts DOWNLOADED with no
        // DOWNLOADING before it.
        if (!overwrite && destination.exists()) {
            return destination;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release undoes the acquire. If acquire throws
                // UnsupportedOperationException, the error is logged and the download goes on
                // without the lock; the finally block releases the lock only if it is held.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destination.getAbsolutePath(), requestIntent);
            // The listener gets a copy of the request intent, so each progress broadcast carries
            // the original extras.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

            Downloader.download(fromUri, destination, acceptHeader, unacceptableTypes, progressListener);

            return destination;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), requestIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.DOWNLOADING");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // The request extras are copied first, and FROM_URI and TO_PATH are put afterwards so
            // they override them. If TO_PATH named a directory, the broadcast holds the resolved
            // file path.
            local.putExtras(requestIntent.getExtras());
        }
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUri);
        local.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(local);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.PROGRESS");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent.getExtras());
        }
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUri);
        local.putExtra("com.ixlerel.dev6308.app609973.extra.PROGRESS_BYTES", progressBytes);
        // This is the value last given to setTotalBytes, or 0 if it was never called.
        local.putExtra("com.ixlerel.dev6308.app609973.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(local);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent.getExtras());
        }
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUri);
        local.putExtra("com.ixlerel.dev6308.app609973.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(local);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent);
        }
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUri);
        local.putExtra("com.ixlerel.dev6308.app609973.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(local);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent local = new Intent();
        local.setAction("com.ixlerel.dev6308.app609973.FileDownloader.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            local.putExtras(requestIntent);
        }
        local.putExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(local);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Cancel is handled here, on the main thread, because onHandleIntent would only
                // see it after the current download had finished.
                if (action.equals("com.ixlerel.dev6308.app609973.FileDownloader.action.CANCEL")) {
                    String fromUriCancel = intent.getStringExtra("com.ixlerel.dev6308.app609973.extra.FROM_URI");
                    long cancelTime = intent.getLongExtra("com.ixlerel.dev6308.app609973.extra.TIMESTAMP", 0);
                    // For example, with a download timestamp of 1000, a cancel stamped 900 is
                    // ignored, while 1000 or later is accepted. A value of 0 on either side always
                    // passes.
                    boolean isValidCancelTime = (
                        cancelTime == 0 ||
                        timestamp == 0 ||
                        cancelTime >= timestamp
                    );
                    // A null URI cancels whatever is running. An empty URI never matches, and any
                    // other URI must equal the current download's URI.
                    if (fromUriCancel == null || (fromUriCancel.length() > 0 && fromUriCancel.equals(fromUri) && isValidCancelTime)) {
                        cancelRequested = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The worker reports CANCELLED once the transfer has stopped.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
