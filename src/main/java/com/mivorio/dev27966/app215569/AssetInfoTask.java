/*
 * Hands an asset's file descriptor, start offset and length to the metadata retriever, so tags are
 * read only from that asset's region of the shared file.
 */
package com.mivorio.dev27966.app215569;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file that the screen opened.
 */
final class AssetInfoTask extends FileInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
