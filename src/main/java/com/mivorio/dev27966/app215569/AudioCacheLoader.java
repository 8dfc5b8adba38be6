/*
 * Loads a saved audio cache index on a worker thread and publishes it. onHandleIntent takes the
 * file name extra, parses the file with load, registers the map in AudioCacheService and reports
 * the outcome as a local broadcast. load is static, so AudioCacheUpdater can read a file directly
 * without the service. Its read order must mirror AudioCacheSaver.save field for field.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from app-private storage and registers the map with AudioCacheService
 * under the file's name before answering LOADED, FILE_NOT_FOUND or ERROR. The answer carries the
 * file name and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app215569.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215569.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev27966.app215569.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // registerCache runs only when load returns; if load throws, nothing is registered
            // under that name.
            AudioCacheService.registerCache(fileName, load(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // The flag is not used here; it is only passed through to the receiver, and it defaults to
        // false when absent.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // Local broadcast, so only receivers inside this app process see the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the index file as AudioCacheSaver.save writes it.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Built with no delete listener.
            AudioCacheMap map = new AudioCacheMap(null);
            // The leading int is the entry count; a count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                // The state is stored as its enum name, so renaming a CacheState constant makes
                // older files unreadable.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                // save writes a null file name as an empty string, so a loaded item never has a
                // null fileName; getPath treats both the same.
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // If a key appears twice in the file, the entry read last wins.
                map.items.put(key, item);
            }
            return map;
        } finally {
            // Closing the outer stream also closes the file, on success and on failure.
            in.close();
        }
    }
}
