package com.mivorio.dev27966.app215569;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file for the track info dialog: AssetInfoTask for an asset the screen
 * opened, RemoteInfoTask for a remote file by its uri.
 */
abstract class FileInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file; a file it cannot read throws a RuntimeException. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

    @Override
    protected TrackInfo doInBackground(Params... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read: the dialog shows the item
            // without tags.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
