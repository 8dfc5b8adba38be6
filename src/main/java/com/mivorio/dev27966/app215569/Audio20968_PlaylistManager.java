/*
 * Loads, expands and saves a playlist on a worker thread and reports each outcome through local
 * broadcasts. It also records progress as a status name in private shared preferences. LOAD,
 * EXPAND and SAVE intents reach onHandleIntent one at a time. CANCEL is also caught in
 * onStartCommand on the main thread, so it can flag the running loader or expander at once. The
 * active playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist: EXPAND needs one already set, LOAD and EXPAND replace it on success, and
 * SAVE writes it out.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20968_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * The last status written by writeStatus. Broadcasts read it for their STATUS extra, and
     * onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * The loader and expander are set on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread. The loader field is also replaced by savePlaylist, so it may
     * hold a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND intents on the same
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio20968_PlaylistManager() {
        super("Audio20968_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.";
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * max age is above 0. A file loaded through this intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                "com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.LOAD",
                null,
                context,
                Audio20968_PlaylistManager.class);
        result.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.mivorio.dev27966.app215569.Audio20968.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                currentStatus = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio20968_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted value, not the field, so they work from any context, even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not marked cancelled
        // during a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent would only see CANCEL after the queued work
            // ahead of it had finished.
            if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.LOAD".equals(action)) {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME");
                // defaults to a maximum age of one day
                final long maxAgeMillisecs =
                    intent.getLongExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist writes its own status (STALE, FRESH, NOT_FOUND or
                    // ERROR_LOADING) and returns null for every outcome except a fresh load.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even when a playlist came back, and then currentPlaylist
                    // is not replaced. An expander left cancelled by an earlier EXPAND also lands
                    // here.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                            writeStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind. If the loader reported
                        // failure without throwing, no status was written, so LOADING is sent.
                        i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through the expansion.
                final Playlist currentPlaylist = Audio20968_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException. Callers must supply all four resource ids.
                    int filesResId = intent.getIntExtra(
                        "com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects the null and writes ERROR_SAVING.
                    boolean saveWhenExpanded = !"".equals(filename) ?
                            intent.getBooleanExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
                            false;
                    Playlist playlist = null;
                    if (this.cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new playlist keeps the current id and name and copies the
                                // metadata. Tracks come from four parallel string arrays, matched
                                // by position.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId),
                                            titles = res.getStringArray(titlesResId),
                                            descriptions = res.getStringArray(descriptionsResId),
                                            trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.category = currentPlaylist.category;
                                    expander.author = currentPlaylist.author;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building, because CANCEL may arrive from the main thread while
                    // addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before the broadcast
                            // goes out and before the static field is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio20968_PlaylistManager.currentPlaylist = playlist;
                                i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // Saving overwrites EXPANDED, so the final status becomes SAVED or
                            // ERROR_SAVING.
                            if (saveWhenExpanded) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // as ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The current time is taken before loading, so age runs from the start of the request. With a
     * max age of 86,400,000 and a file timestamp 90,000,000 ms earlier, the age exceeds the limit:
     * STALE is written and null is returned. A timestamp in the future gives a negative age, which
     * also counts as stale. If the loader was cancelled or failed without throwing, no status is
     * written and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel during the save targets the saving loader.
            // onDestroy skips it only while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, so broadcastError and the NOT_LOADED broadcast report the new
     * value. commit writes synchronously, so readStatus in another context sees the value once
     * this returns.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                "com.mivorio.dev27966.app215569.Audio20968.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must write the status before calling this. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

}
