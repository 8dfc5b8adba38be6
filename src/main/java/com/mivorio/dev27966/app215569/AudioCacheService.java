/*
 * Keeps the cache map of audio downloads for the file currently selected, and turns the work of
 * separate downloader, loader, saver and updater services into one set of local AudioCache
 * broadcasts. Callers queue, cancel or delete downloads and pick files through the public methods
 * or through onStartCommand actions. The service starts the worker services with intents and
 * follows their results through four local receivers. While any download is counted in
 * activeDownloads, the service stays in the foreground; when the count reaches zero, it saves the
 * map if lastModifiedTime is newer than lastSavedTime. Maps are shared through the static caches
 * registry, keyed by file name.
 */
package com.mivorio.dev27966.app215569;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service (actions in onStartCommand) and as a bound one (onBind hands out
 * a ServiceBinder). The receivers are registered once in onCreate and removed in onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Name of the SharedPreferences file that holds the "notfound_" + filename flags, which
     * markNotFound writes and preloadCache reads.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * Unsaved changes are found by comparing these two wall-clock times: a status change after the
     * start of the last successful save means the map needs saving.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Set by startSave and copied into lastSavedTime only when the saver reports SAVED for
     * savingFile.
     */
    private long savingTime; // When the save in flight started

    /**
     * Name of the file whose map is in cache, or "" when none has been selected. It is sent with
     * each download as AUDIO_CACHE_FILENAME, so that the downloader's broadcasts can be matched
     * back against it.
     */
    private String currentFile = "";
    /**
     * File whose save is in flight. startSave ignores a second request for the same name, and
     * saver broadcasts for any other name are ignored. It is reset to "" when a save ends and in
     * onCreate and onDestroy.
     */
    private String savingFile;
    /**
     * File whose plain load is in flight. startLoad skips a repeat request for it, and loader
     * CANCELLED, ERROR and FILE_NOT_FOUND broadcasts act only when they name it. Merge loads from
     * preloadCache do not set it.
     */
    private String loadingFile;
    private String pendingFile = ""; // Pending filename for next load

    /**
     * Downloads counted while the service is in the foreground. It goes up only in enqueueDownload
     * and down on a terminal broadcast for a current or pending URI. It is clamped at 0, and
     * reaching 0 triggers saveIfModified and stopForeground.
     */
    private int activeDownloads;

    /**
     * URIs queued here or reported DOWNLOADING. Every removal sets the field back to null once the
     * set is empty, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional outside listener. When it is non-null, it gets each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private CacheListener.StatusListener listener;

    /**
     * Registry from file name to map, shared by every instance of the service. registerCache
     * creates it lazily, and it is a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or into an ERROR broadcast
     * carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFile. switchCache and the merge path in the loader receiver replace it, and
     * onDestroy sets it to null. The initial map gets its status listener only in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Every state change stamps lastModifiedTime, which makes hasUnsavedChanges true until a save
     * started later succeeds. The state travels as its enum name in the STATUS extra.
     */
    private CacheListener.StatusListener cacheStatusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev27966.app215569.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev27966.app215569.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Set first in onCreate. All receivers and broadcasts in this class go through it, so they
     * stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles the five FileDownloader actions. An event acts on the map only if its
     * AUDIO_CACHE_FILENAME equals currentFile or its URI already has an item in cache. The
     * exception is DOWNLOADED, which may also hand the result to the updater for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current.
            final boolean isCurrent = fileName != null && fileName.equals(currentFile);

            // The URI goes into the pending set without raising activeDownloads. A URI that
            // enqueueDownload already added stays a single entry, because the set holds no
            // duplicates.
            if ("com.mivorio.dev27966.app215569.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev27966.app215569.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // For a tracked URI, marks the item downloaded, fires any autoplay PendingIntent,
            // drops the URI from the pending set, broadcasts DOWNLOADED and lowers the count.
            if ("com.mivorio.dev27966.app215569.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and processing of the
                                    // download goes on.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the removal below, since isPendingDownload
                        // returns false once the URI is out of the set.
                        boolean decrementDownloads = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementDownloads) {
                            activeDownloads--;
                            // The last counted download has ended. Unsaved changes are saved, and
                            // stopForeground(true) also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // In case the user is not currently using this file, trigger a store update anyway
                    if (!isCurrent) {
                        // Reads the same extra as fileName above.
                        final String fileNameToUpdate = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.AUDIO_CACHE_FILENAME");
                        final String toPath = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.TO_PATH");
                        // Only when the file name, URI and path are all non-empty is
                        // AudioCacheUpdater started with SET_DOWNLOADED. This also happens when
                        // the URI is tracked in the current map but the download was queued for
                        // another file.
                        if (fileNameToUpdate != null && !fileNameToUpdate.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev27966.app215569.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including any AUTOPLAY
                                // flag and intent. The three extras below are then set on top of
                                // them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUDIO_CACHE_FILENAME", fileNameToUpdate);
                            updateIntent.putExtra("com.mivorio.dev27966.app215569.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev27966.app215569.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Only updates the download notification; the map and the count are untouched.
            if ("com.mivorio.dev27966.app215569.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cache.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev27966.app215569.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev27966.app215569.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.TO_PATH");
                    String fileLabel = "";

                    // Keeps the last path segment, splitting on '/' and falling back to '\\' only
                    // when there is no '/'. For example, "/a/b/song.mp3" gives "song.mp3", and a
                    // path with neither separator is used whole.
                    if (toPath != null) {
                        fileLabel = toPath;
                        // Extract filename
                        int pos = fileLabel.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileLabel.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileLabel = fileLabel.substring(pos + 1);
                        }
                    }
                    // The builder is shared, so other settings carry over from earlier builds.
                    // Using the foreground notification's id makes this replace the notification
                    // in place. With TOTAL_BYTES missing, both values default to 0.
                    Notification n = getNotificationBuilder()
                            .setContentText(fileLabel)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            // Sets the state to CANCELLED. The count is lowered only for the current file or a
            // pending URI, just as in the ERROR branch below.
            if ("com.mivorio.dev27966.app215569.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is sent on in the FILE extra of an AudioCache ERROR
            // broadcast. Without one, a generic error with an empty FILE is sent.
            if ("com.mivorio.dev27966.app215569.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev27966.app215569.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastGenericError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFile. Each of the three outcomes clears
     * savingFile, so a later save of that file can start, and then loads pendingFile if it is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save updates lastSavedTime, to the time it started: a
                    // change made while it ran, or any change after a cancel or error, still
                    // counts as unsaved.
                    lastSavedTime = savingTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev27966.app215569.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Tells apart the plain loads started by startLoad from the merge loads that preloadCache
     * flags with MERGE_AND_DELETE, and handles each kind differently on every outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.MERGE_AND_DELETE", false);
                    // Merge path. The map registered under the loaded name absorbs the current map
                    // and becomes cache, registered under currentFile. The loaded file is then
                    // deleted from disk, flagged not found and dropped from the registry. Nothing
                    // happens for the current file or when no map is registered, and then no
                    // LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            final AudioCacheMap newMap = findCache(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = cacheStatusListener;
                                // Merge direction: the loaded file's map receives the items of the
                                // map in use.
                                if (newMap != cache && cache != null) {
                                    newMap.merge(cache);
                                }
                                cache = newMap;
                                // If currentFile is "", registerCache returns without recording
                                // the new map.
                                registerCache(currentFile, cache);
                                final File f = getFileStreamPath(fileName);
                                final String toPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // The merged file is removed; the result is not used
                                        }
                                    });
                                    fdt.execute(toPath);
                                }
                                // From now on, preloadCache skips this name, since its contents
                                // now live in the current map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // The merged items count as unsaved, so the next saveIfModified writes
                            // them under currentFile.
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a load for a
                        // file already switched away from is ignored. switchCache looks up the map
                        // registered under fileName, and if it differs from the map in use, it
                        // merges the map in use into it and adopts it.
                        if (fileName.equals(currentFile)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            // Cleared after switchCache, so that the repeat check in startLoad
                            // still sees this file while the switch runs.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.MERGE_AND_DELETE", false);
                if ( ! mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater jobs, keyed by the KEY and PATH extras. SAVED
     * always fires any autoplay intent and broadcasts DOWNLOADED. In all three branches, the count
     * is lowered only for a URI that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty filename is ignored, and a null map removes the entry. For example,
     * registerCache("a", null) drops "a" from the registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Saves under currentFile. startSave does nothing when currentFile is "" or a save of it is
     * already running.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Writes a persistent flag with apply(), so the write to disk happens asynchronously. This
     * class never clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Registers the map under filename before starting the saver service. savingTime is taken just
     * before the start: if a save starts at t=100 and a change lands at t=105, then on SAVED
     * lastSavedTime is 100, which is less than 105, so the map is still unsaved.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null ||
                filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FILENAME", filename);
        savingFile = filename;
        savingTime = System.currentTimeMillis();
        // ContextCompat picks startForegroundService on API 26 and above, and startService below.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map, a fresh empty map is registered at once and a load is started; items
     * changed before the load arrives live in that map. currentFile is set in both cases, after
     * the map change.
     */
    private void switchCache(String fileName, boolean merge) {
        final AudioCacheMap map = findCache(fileName);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            startLoad(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Example: lastModifiedTime 200 and lastSavedTime 150 gives true, and a save that started
        // at 250 and succeeded makes it false.
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Created once on the "audio_cache" channel, which onCreate creates on API 26 and above. It is
     * shared by the foreground notification and the progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which from a SAVE_CACHE intent may differ from
     * currentFile.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * The set is created lazily, because every removal path sets it back to null once it is empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sent for a new download, for an updater result and, with the same extras, in the
     * ALREADY_IN_CACHE case of enqueueDownload under its own action.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorFor.
     */
    final void broadcastGenericError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the key in FILE and the text in ERROR_MESSAGE, whereas the downloader ERROR branch puts
     * the message itself in FILE.
     */
    final void broadcastErrorFor(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name and a repeat of loadingFile. It uses plain startService, and it
     * clears pendingFile once that file's load has been requested.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFile)) {
                return;
            }
        } else {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev27966.app215569.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * filename must not be null, since length() is called first. For the current file, nothing
     * happens. If another file is current, its map is registered and saved under its own name, and
     * then the new file is switched in without merging. If no file is current yet, the new file's
     * map absorbs the items tracked so far.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader for the file with MERGE_AND_DELETE, so the loader receiver folds its items
     * into the current map and deletes the file. Files flagged not found and the current file are
     * skipped. loadingFile is left untouched, so a preload can run alongside a plain load.
     */
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if ( ! notFound) {
                if (filename.equals(currentFile)) {
                    return;
                }

                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Safe to call with a null URI or an empty set; both give false.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true if the URI is already pending, if it is cached and its file still exists (state
     * READY plus an ALREADY_IN_CACHE broadcast), or if it was queued now. It returns false with no
     * map, an empty URI or no network. force skips the cached check, and a cached item whose file
     * is gone is downloaded again.
     */
    public final boolean enqueueDownload(final String fromUri, final boolean force, boolean autoplay, PendingIntent afterPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if ( ! force && cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                File f = new File(toPath);
                if (f.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev27966.app215569.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev27966.app215569.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises and the service goes foreground only for a download that is
                // queued. Only downloader or updater broadcasts for a pending URI lower it again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, n);
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; a directory that already exists is fine.
                new File(cache.getDirectory()).mkdirs();

                // The path is stored in the item first, and the downloader is given the value read
                // back from the map.
                final String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev27966.app215569.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", autoplay);
                // Tags the download with the file selected now, so that its broadcasts can be
                // matched as current or handed to the updater after a switch.
                intent.putExtra("com.mivorio.dev27966.app215569.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev27966.app215569.extra.TIMESTAMP", System.currentTimeMillis());
                if (afterPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT", afterPlayIntent);
                }
                intent.putExtra("com.mivorio.dev27966.app215569.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev27966.app215569.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Added after startService. The downloader's broadcasts arrive through the main
                // looper, so the URI is pending before any of them is handled.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no force, no autoplay and no follow-up intent.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The count and the pending set change
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev27966.app215569.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                i.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev27966.app215569.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev27966.app215569.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Returns false with no map, an empty key or no network, and true for any cached key, even one
     * whose path is empty. Deletion runs asynchronously through FileDeleteTask. An existing file
     * is deleted first and then broadcast as DELETED, while a missing file only resets the item's
     * flags, without any broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache == null ||
                key == null || key.length() <= 0 || 
                ! NetworkUtils.isAvailable()) {
            return false;
        }
        if (cache.isCached(key)) {
            final String toPath = cache.getPath(key);
            if ((toPath != null) && (toPath.length() > 0)) {
                final File f = new File(toPath);
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, toPath);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    cache.setDownloaded(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, as after onDestroy, CacheItem.empty() stands in for the item.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" when no map is present.
     */
    public final String getCachedPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * The full path of an item's file from its bare name (CacheItem.fileName), or "" without a cache.
     */
    public final String getFilePath(String fileName) {
        if (cache != null) {
            return new File(cache.getDirectory(), fileName).getPath();
        }
        return "";
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setDownloaded(String key, boolean isLocalFileAvailable) {
        if (cache != null) {
            cache.setDownloaded(key, isLocalFileAvailable);
        }
    }

    /**
     * Forwards to setProgress on the map.
     */
    public final void setPlaybackPosition(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters here: broadcastManager must exist before the receivers are registered, and
        // the channel must exist before any notification is posted. A fresh map replaces a null
        // map or the shared EMPTY map, and then the status listener is attached.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null ||
                cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app215569.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app215569.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app215569.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215569.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any saving state left over, so startSave can run again.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds, instead of onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker broadcast reaches a service that is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfModified below start a save even if one for
            // currentFile was in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        // The listeners are detached and the map is dropped. After this, the accessor methods
        // return their defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since action.equals is called on it. START and
        // SET_ITEM do nothing beyond keeping the service started.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev27966.app215569.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev27966.app215569.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
            // A missing FILENAME falls back to currentFile. If that is also empty, startSave
            // ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only if a change came after the start of the
            // last successful save.
            if ( ! onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev27966.app215569.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // Like SAVE_CACHE, falls back to currentFile, and startLoad ignores an empty name.
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev27966.app215569.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");
            final boolean force = intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false);
            final PendingIntent afterPlayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT");

            // OVERWRITE from the intent becomes the force flag, which bypasses the already-cached
            // check.
            enqueueDownload(fromUri, force, autoplay, afterPlayIntent);
        } else if (action.equals("com.mivorio.dev27966.app215569.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }
        // After being killed, the service is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }
}
