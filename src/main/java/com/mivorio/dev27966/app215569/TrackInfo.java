/*
 * Copies three tags out of a retriever whose data source is already set; no reference to the
 * retriever is kept.
 */
package com.mivorio.dev27966.app215569;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or remote file that the track info dialog shows. A missing tag is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
