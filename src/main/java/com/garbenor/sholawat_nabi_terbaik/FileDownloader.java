/*
 * Downloads queued files one at a time on an IntentService worker thread and reports each step
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * copies the extras of the request intent, then sets its own URL, path, byte or error extras.
 * Cancel requests are caught in onStartCommand on the main thread, and they reach the worker by
 * setting volatile flags on the service and on the current DownloadCallback, which onProgress
 * reads. onHandleIntent reads a request's extras, resets the cancel flag, calls downloadFile, and
 * picks the final broadcast from the cancel flag and the returned file.
 */
package com.garbenor.sholawat_nabi_terbaik;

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
     * URL and timestamp of the download in progress, written by the worker in onHandleIntent and
     * read on the main thread when a cancel arrives, hence volatile.
     */
    private volatile String url;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    /**
     * Replaced by a new callback for each download; null until the first download starts.
     */
    volatile DownloadCallback callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it has to be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action
                    .equals("com.garbenor.sholawat_nabi_terbaik.FileDownloader.action.CANCEL")) {
                String cancelUrl = intent.getStringExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean cancelTimestampValid = (cancelTimestamp == 0 || this.timestamp == 0
                        || cancelTimestamp >= this.timestamp);
                // A cancel with no URL extra always applies; with a URL it applies only when that
                // URL is non-empty, equals the current one and its timestamp is valid. Example:
                // current download U at 1000; cancel U at 900 is ignored, U at 0 or 1000 is
                // accepted, any other URL is ignored.
                if (cancelUrl != null && (cancelUrl.length() <= 0 || !cancelUrl.equals(url)
                        || !cancelTimestampValid)) {
                    // Ignore the cancel action.
                } else {
                    // Both flags are set: the service flag is checked after downloadFile returns,
                    // the callback flag is what onProgress sees during the transfer.
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    broadcastCancelled(url, intent);
                }
            }
        }
        // Return the normal behavior. A cancel is queued too, so the service stops only when no
        // download is left; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags are raised before the service is torn down so a running download sees the cancel
        // through onProgress.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the target file when the download finishes or when an existing file is kept, and
     * null when url or toPath is null or an IOException occurred (after an ERROR broadcast). An
     * undeterminable filename throws IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(String url, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (url != null && toPath != null) {
            File toFile = new File(toPath);
            // When the target is a directory, the file name is guessed from the URL and the file
            // is placed inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // An existing file is returned without a DOWNLOADING broadcast, so the caller reports
            // it as DOWNLOADED without fetching anything.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many acquires ran; a failed acquire is only logged and the download
                    // goes on.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Broadcast initial downloading info
                String toFilePath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI", url);
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.TO_PATH", toFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Start the download
                callback = new DownloadCallback(url, new Intent(originalIntent));
                Downloader.download(url, toFile, acceptHeader,
                        unacceptableMimeTypes, callback);
                // Returned after the download call ends even if it was cancelled; onHandleIntent
                // checks the cancel flag before trusting this file.
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                String errorReason = e.getMessage();
                broadcastError(url, errorReason, originalIntent);
            } finally {
                // Checking isHeld avoids releasing a lock whose acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.garbenor.sholawat_nabi_terbaik.FileDownloader.action.CANCEL"
                .equals(intent.getAction())) {
            return;
        }
        // A cancel applies to one download only.
        cancelled = false;
        url = intent.getStringExtra(
                "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI");
        timestamp = intent.getLongExtra(
                "com.garbenor.sholawat_nabi_terbaik.extra.TIMESTAMP", 0);
        String toFile = intent.getStringExtra(
                "com.garbenor.sholawat_nabi_terbaik.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(
                "com.garbenor.sholawat_nabi_terbaik.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(
                "com.garbenor.sholawat_nabi_terbaik.extra.OVERWRITE", true);
        if (url == null || toFile == null) {
            // The ERROR broadcast may carry a null URL when that extra was missing.
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(url, toFile, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // The cancel check comes first so a cancelled transfer reports CANCELLED instead of
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(url, intent);
            } else if (downloadedFile != null) {
                String toPath = downloadedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI", url);
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Extras of the request are copied first, so the FROM_URI put afterwards overrides any value
     * they held.
     */
    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(
                "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same extra order as the other broadcasts: request extras first, then FROM_URI and the error
     * message on top.
     */
    private void broadcastError(String fromUrl, String errorReason, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.garbenor.sholawat_nabi_terbaik.extra.ERROR_MESSAGE",
                errorReason);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Per-download progress handler holding its own cancel flag, the request URL and intent, and
     * the total size reported by the downloader.
     */
    final class DownloadCallback implements Downloader.ProgressCallback {

        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2097152 bytes. Total 104857600 gives
            // 5242880; total 10000000 gives 500000, so 2097152 is used; before setTotalBytes runs,
            // total is 0 and 2097152 is returned.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Check to cancel
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.PROGRESS_BYTES", bytesDownloaded);
                broadcastIntent.putExtra(
                        "com.garbenor.sholawat_nabi_terbaik.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }
}
