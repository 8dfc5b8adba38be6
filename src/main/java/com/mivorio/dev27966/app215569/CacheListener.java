/*
 * Declares the callback that reports a cache entry's key and its new state after each change.
 */
package com.mivorio.dev27966.app215569;

/**
 * Implemented by the cache service; its status listener hears of every change of a cache entry's
 * state.
 */
public interface CacheListener {
    interface StatusListener {
        /**
         * key is the track URI of the entry that changed, state its state now.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
