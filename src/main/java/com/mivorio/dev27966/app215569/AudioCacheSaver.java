/*
 * Writes one registered cache map to a private file on a background thread. onHandleIntent looks
 * up the map in AudioCacheService by file name, writes it with save, and broadcasts the outcome
 * locally. save fixes the binary layout that AudioCacheLoader.load reads back. AudioCacheUpdater
 * reuses both save and buildNotification. onCreate goes foreground before any intent is handled,
 * as Android requires of a service started in the foreground.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the map AudioCacheService registered under the given file name to that file in
 * app-private storage, and answers SAVED or ERROR with the file name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app215569.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215569.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map must be registered before this runs; an unknown name gives null and ends in
        // ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // Starts as ERROR so that both a missing map and a failed write report it; only a
        // completed save switches it to SAVED.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                save(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // The channel id must match the one AudioCacheService creates; on Android 8 and later, a
        // notification on a missing channel is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the entry count, then per entry its key, state, downloaded flag, file name and
     * progress.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // A copy, so the count matches the entries even while the map changes on the main thread.
        Map<String, CacheItem> items = new HashMap<>(map.items);
        // MODE_PRIVATE without MODE_APPEND replaces the whole file on every save.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)));
        try {
            // Any change to the order or set of fields written here must be matched in
            // AudioCacheLoader.load, or existing files will be misread.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Stored by name rather than ordinal, so reordering CacheState constants keeps old
                // files readable.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                // writeUTF throws on null, so a missing file name is written as an empty string.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.progress);
            }
        } finally {
            // Closing flushes the buffer, so the last bytes reach the file; this runs even when a
            // write fails.
            out.close();
        }
    }
}
