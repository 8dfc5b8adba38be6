/*
 * A mutable record of one cache entry, holding its state, download flag, file name and progress in
 * public fields that the cache code writes directly.
 */
package com.mivorio.dev27966.app215569;

/**
 * One entry of an AudioCacheMap: the track's cache state, whether its file has been downloaded,
 * the name of that file in the map's directory, and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName;
    public int progress;

    /**
     * A fresh item, as given for a key the map does not track.
     */
    public static CacheItem empty() {
        // Returns a new object on every call, so changing one returned item never affects another.
        return new CacheItem();
    }
}
