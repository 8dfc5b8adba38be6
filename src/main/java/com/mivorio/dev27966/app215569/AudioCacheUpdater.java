/*
 * Records a finished download in a cache index file and reports back. onHandleIntent accepts only
 * SET_DOWNLOADED. It takes the map registered under the file name, or else loads it from disk. It
 * then marks the key downloaded with its path, saves the file and broadcasts the result locally. A
 * success passes the autoplay flag and pending intent through unchanged.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the one AudioCacheService has selected,
 * and answers SAVED (with the key, path and autoplay extras) or ERROR (with the key). It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev27966.app215569.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app215569.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev27966.app215569.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev27966.app215569.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev27966.app215569.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev27966.app215569.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's notification content but uses its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped silently, with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Starts as ERROR; the action becomes SAVED only after the file is written, so any
        // IOException before that reports failure.
        Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        try {
            // The map registered under that name, if any, is updated too, so a later save of it
            // keeps the download. A file not written yet starts empty.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    // A file that exists but cannot be read throws IOException here, and the
                    // answer is ERROR.
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and downloaded flag are set before the state, so a status listener told by
            // setState already sees a complete entry.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Only a change to DOWNLOADED notifies; a key already in that state reports nothing.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Null when the extra was not given; it is passed on as it is.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the try so that ERROR answers also name the key.
        broadcastIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
