/*
 * A single-method callback, so a lambda can implement it.
 */
package com.mivorio.dev27966.app215569;

/**
 * Gets, on the main thread, the tags an AssetInfoTask or RemoteInfoTask read, or null when the file
 * could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
