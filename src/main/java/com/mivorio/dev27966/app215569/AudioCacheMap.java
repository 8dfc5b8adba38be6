/*
 * Keeps the per-track cache state that the audio cache services save and load. Readers use
 * hasItem, getItem and the getters, which return copies or defaults for unknown keys. Writers use
 * the setters, which create the entry on first use through obtain. Only a file name is stored;
 * full paths are rebuilt from one shared folder under tmpdir. merge folds another map into this
 * one, and statusListener hears only state changes.
 */
package com.mivorio.dev27966.app215569;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: one CacheItem per track URI. The files live in one directory, so an item keeps
 * only its file's name.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Placeholder for "no map yet"; AudioCacheService replaces it with a real one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Given at construction; the loader and updater pass null.
     */
    DeleteListener deleteListener;
    /**
     * Set by the owner after construction; while it is null, state changes go unreported.
     */
    CacheListener.StatusListener statusListener;

    /**
     * Concurrent because the saver and the updater read it on their worker threads.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        // The null check is needed because ConcurrentHashMap rejects null keys, and
        // containsKey(null) would throw.
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's file has been downloaded.
     */
    public boolean isCached(String key) {
        return hasItem(key) && items.get(key).downloaded;
    }

    /**
     * A copy, so later changes to the map do not show in it. An untracked key gives an empty item.
     */
    public CacheItem getItem(String key) {
        return hasItem(key) ? copy(items.get(key)) : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        // An unknown key gives whatever state CacheItem.empty() starts with.
        return getItem(key).state;
    }

    /**
     * Setting anything tracks the key from then on. Only a change of state is reported to the
     * status listener.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Setting the same state again changes nothing and sends no notification.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        // Unlike setState, this setter and setProgress never notify the listener.
        obtain(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The full path of the key's file, or "" when it has none.
     */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        // Rebuilt on each call. For example, the name "abc_song.mp3" gives
        // "<tmpdir>/audio_cache/abc_song.mp3".
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * path is a file in getDirectory(), as createPath gives it.
     */
    public void setPath(String key, String path) {
        // Only the last path segment is kept. A path outside getDirectory() would later resolve
        // into getDirectory() instead.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in getDirectory() for the URI's file: the name the URI suggests, after the URI's hash
     * so that two URIs ending in the same name do not share a file.
     */
    public String createPath(String uri) {
        // For a uri ending in "/song.mp3" this gives "<hex of hashCode>_song.mp3". toHexString
        // prints negative hashes unsigned, so the prefix never has a minus sign.
        String fileName = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The "audio_cache" folder in the app's cache directory, which Android gives each app process
     * as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Copies the other map's entries into this one; where both track a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Entries are copied, so later changes to the other map do not leak in. Entries only
            // in this map are kept, and no listener is told.
            items.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // Stored before it is returned, so the caller's changes to the returned item land in
            // the map.
            items.put(key, item);
        }
        return item;
    }

    /**
     * A field-by-field copy: a field added to CacheItem must also be added here, or getItem and
     * merge drop it.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
