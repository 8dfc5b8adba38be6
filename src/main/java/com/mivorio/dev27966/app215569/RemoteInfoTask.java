/*
 * Specializes FileInfoTask for string uris by overriding how the retriever gets its data source;
 * the results go to the listener handed to the base class.
 */
package com.mivorio.dev27966.app215569;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its uri.
 */
final class RemoteInfoTask extends FileInfoTask<String> {
    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The plain form takes only a local file on older Android; this one takes a url.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
