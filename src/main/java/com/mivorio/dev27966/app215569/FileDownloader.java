/*
 * Downloads a remote URI to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the caller's extras. onStartCommand sees every intent on the
 * main thread first, so a cancel intent can set the shared volatile flags while onHandleIntent is
 * still inside downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock, announces
 * DOWNLOADING and hands the transfer to FileFetcher with a ProgressTracker that turns callbacks
 * into PROGRESS broadcasts and returns the cancel flag. onHandleIntent then sends CANCELLED,
 * DOWNLOADED or, for missing parameters, ERROR.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * onStartCommand treats this action as a cancel request; the other ACTION_ values name the
     * broadcasts this service sends.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app215569.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev27966.app215569.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev27966.app215569.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev27966.app215569.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev27966.app215569.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "com.mivorio.dev27966.app215569.FileDownloader.broadcast.PROGRESS";
    /**
     * Extra keys, read from incoming intents and written into outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app215569.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev27966.app215569.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev27966.app215569.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev27966.app215569.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev27966.app215569.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev27966.app215569.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev27966.app215569.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev27966.app215569.extra.TOTAL_BYTES";
    /**
     * 2 MiB (2 * 1024 * 1024 bytes), the smallest buffer size ProgressTracker reports.
     */
    private static final int BUFFER_DEFAULT_SIZE = 2097152;

    /**
     * Per-download listener: FileFetcher supplies the total size, asks for a buffer size and
     * reports progress, while the cancelled flag is set by the service rather than by the tracker.
     */
    private final class ProgressTracker implements FileFetcher.ProgressListener
    {
        /**
         * Written on the main thread by onStartCommand and onDestroy and read on the worker during
         * the fetch, hence volatile.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressTracker(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // Five percent of the total, never below the default: a 104857600-byte file gives
            // 5242880, while a 10485760-byte file gives 524288, so 2097152 is used.
            return Math.max((int) (totalBytes * 0.05), BUFFER_DEFAULT_SIZE);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the returned flag tells
            // the fetcher that a cancel has arrived.
            if (!cancelled) FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            // Until this is called totalBytes is 0, so getBufferSize returns the 2 MiB default.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy on the main thread and
     * onHandleIntent on the worker use them while a download runs.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate has
     * run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Together with timestamp, this describes the job onHandleIntent last started; onStartCommand
     * compares cancel requests against both.
     */
    private volatile String fromUri;
    /**
     * Replaced on each downloadFile call and null until the first download starts.
     */
    volatile ProgressTracker progress;
    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the fetched or already existing file, or null when an argument is null or the fetch
     * throws an IOException, in which case ERROR has already been broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI, so a URI ending in report.pdf
        // becomes toPath/report.pdf.
        if (toFile.isDirectory())
        {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            // This throw happens before the try block, so no ERROR broadcast is sent and no lock
            // has been taken.
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }
        // With overwrite false, an existing file is returned without fetching, and onHandleIntent
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) return toFile;
        WifiManager.WifiLock wifiLock = null;
        try
        {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null)
            {
                // Because the lock is not reference counted, the one release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                    // continue without holding the lock
                }
            }
            String toFilePath = toFile.getAbsolutePath();
            Intent broadIntent = new Intent();
            broadIntent.setAction(ACTION_DOWNLOADING);
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Caller extras go in first so the keys put next override any of the same name; every
            // broadcast method keeps this order.
            if (intent != null) broadIntent.putExtras(intent.getExtras());
            broadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(broadIntent);
            // The tracker keeps its own copy of the request intent and uses its extras in each
            // PROGRESS broadcast.
            progress = new ProgressTracker(fromUri, new Intent(intent));
            // A cancel that came before this tracker was set reached only the service's flag.
            if (cancelled) progress.cancelled = true;
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progress);
            return toFile;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        }
        finally
        {
            // This runs on every exit from the try, including a runtime exception thrown by the
            // fetch.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        // Sent by onStartCommand with the running job's URI, and again by onHandleIntent after a
        // cancelled download.
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // Both values are longs, and totalBytes stays 0 if the fetcher never reported a size.
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent reaches onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags lets a fetch still running on the worker see the cancel through
        // onProgress.
        cancelled = true;
        if (progress != null) progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The cancel intent is still queued after onStartCommand handled it, and is ignored here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields so that onStartCommand on the main thread can match cancel requests
        // against the running job.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null)
        {
            File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled job reports CANCELLED even
            // when a file came back; a null file without a cancel means downloadFile already
            // broadcast ERROR.
            if (cancelled)
            {
                broadcastCancelled(fromUri, intent);
            }
            else if (localFile != null)
            {
                broadcastDownloaded(fromUri, localFile.getAbsolutePath(), intent);
            }
        }
        else
        {
            // fromUri may be null here, and the broadcast then carries a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for every start, even while onHandleIntent is busy, which is how
        // a cancel reaches a running download.
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side matches anything; otherwise the cancel must be
                // at least as new as the running job, so a cancel at 1500 stops a job stamped
                // 1200, but one at 1000 does not.
                boolean timeMatch = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the current job's.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeMatch))
                {
                    cancelled = true;
                    if (progress != null) progress.cancelled = true;
                    // Reports the running job's URI, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Returning the superclass result keeps IntentService's queueing of every intent, the
        // cancel included.
        return super.onStartCommand(intent, flags, startId);
    }
}
