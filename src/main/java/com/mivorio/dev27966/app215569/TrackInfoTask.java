package com.mivorio.dev27966.app215569;

import android.os.AsyncTask;

/**
 * The task that fills the track info dialog: StreamInfoTask for a live stream, AssetInfoTask or
 * RemoteInfoTask for the tags of a file. A screen keeps the running one so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
