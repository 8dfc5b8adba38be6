/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus to a
 * volatile field and to private SharedPreferences, so the static readStatus helpers can check
 * progress from any ContextWrapper. The static currentPlaylist links the actions: a successful
 * load or expand replaces it, expand reads it as its source, and save writes it out. A cancel
 * intent is handled in onStartCommand on the main thread. It flags the service, cancels the live
 * loader or expander and then stops the service.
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

public class Audio20965_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev27966.app215569.Audio20965.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app215569.PlaylistManager.";
    /**
     * Name of the private preferences file that stores the last status under Constants.KEY_STATUS;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev27966.app215569.Audio20965.PlaylistManager";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * copy its name into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, which volatile
     * makes possible. Nothing in this class clears it, so later load or expand requests handled by
     * this instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Hold the most recent loader and expander so that onStartCommand and onDestroy, on the main
     * thread, can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio20965_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio20965_PlaylistManager");
    }

    /**
     * @return prefix for static values defined in this class
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @param context Context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status is stored. valueOf throws IllegalArgumentException if
        // the stored name is not a PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(Constants.KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(Constants.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio20965_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @param context Context
     * @return boolean true if any load or expand is pending
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These checks read the persisted status rather than a service field, so they work from
        // any context without a running instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context Context
     * @return boolean true if any expand is pending
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context Context
     * @return boolean true if any save or expand is pending
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Perform a "loadPlaylist" action in a background thread, accepting a file of any age.
     * @param context Context
     * @param filename String
     * @return Intent that can be used to start this service
     */
    static Intent createLoadIntent(Context context,
                                   String filename) { // name of file to parse
        // The explicit class targets this service. A max age of 0 turns off the age check in
        // loadPlaylist, whereas an intent without this extra gets one day (86400000 ms) from
        // onHandleIntent.
        Intent result = new Intent(Constants.ACTION_LOAD, null, context,
                Audio20965_PlaylistManager.class);
        result.putExtra(Constants.EXTRA_FILENAME, filename);
        result.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so receivers must register
        // with LocalBroadcastManager in the same process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so the save can finish. Otherwise a
        // running or pending load is marked cancelled, and a running or pending expander is
        // cancelled in any case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        Playlist.PlaylistExpander expander = this.expander;
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here and not in onHandleIntent, because the worker thread is busy
            // with the request being cancelled and queued intents wait behind it.
            if (Constants.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                Playlist.PlaylistLoader loader = this.loader;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                Playlist.PlaylistExpander expander = this.expander;
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id asks the system to stop the service whatever requests
                // remain, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Constants.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first, then preferences are written with a synchronous commit, so a
        // readStatus call after this returns sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Constants.KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the file is young enough. Every other
     * path returns null and leaves the outcome in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before load, so the age compares the file's timestamp
                // with the moment the request began.
                long started = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If load leaves the loader cancelled or failed, nothing is built and the status
                // set before this call is kept.
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // a max age of zero or less accepts a file of any age
                        long ageMillis = started - this.loader.timestamp;
                        // Example: with maxAge 86400000 and a file saved two hours before the
                        // start, the age is 7200000 and the file is accepted. A negative age
                        // (timestamp after the start) or one above maxAge gives STALE.
                        if (maxAge <= 0L || (ageMillis >= 0L && ageMillis <= maxAge)) {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent sets
                            // currentPlaylist and sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The do-while(false) lets each failure break to the shared ERROR_SAVING status and error
     * broadcast at the end, while success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        do {
            if (playlist == null || filename == null || "".equals(filename)) {
                break; // nothing to save
            }
            setStatus(PlaylistStatus.SAVING);
            // The loader now refers to this save. The SAVING status set just before keeps
            // onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call readStatus see it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Constants.EXTRA_FILENAME, filename);
                this.localBroadcastManager.sendBroadcast(intent);
                return; // success
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        } while (false);
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the worker thread, one intent at a time; the outer do-while(false) only gives break
     * a target.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        do {
            if (intent == null) {
                break;
            }
            final String action = intent.getAction();
            if (Constants.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                do {
                    // A missing or empty filename skips the loader and falls to the ERROR_LOADING
                    // path below.
                    if (filename == null || "".equals(filename)) {
                        break;
                    }
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // The cancel checks run after loadPlaylist returns. A cancel that arrived
                    // during the load therefore overrides both its result and the status it set.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = loaded;
                            broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, loaded.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                        return; // success
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here comes from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if load ended cancelled or failed.
                        broadcast.putExtra(Constants.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                        return; // the status tells why it was not loaded
                    }
                } while (false);
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                break;
            } else if (Constants.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                do {
                    // Expand works on a snapshot of currentPlaylist. With no playlist loaded it
                    // fails at once, and the error carries no filename or id.
                    final Playlist bundledPlaylist = currentPlaylist;
                    if(bundledPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break;
                    }
                    final String playlistId = bundledPlaylist.id;
                    final int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
                    do {
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, bundledPlaylist.id);
                            return;
                        }
                        if (bundledPlaylist == null) {
                            break;
                        }
                        Resources res = getResources();
                        if (res == null) {
                            break;
                        }
                        // The expander starts from the source's id and name, and the next lines
                        // copy artwork, author, description and category, so the built playlist
                        // keeps them.
                        this.expander = new Playlist.PlaylistExpander(bundledPlaylist.id, bundledPlaylist.name);
                        if (this.expander != null) {
                            // expand current playlist using the specified resource arrays
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.artwork = bundledPlaylist.artwork;
                            this.expander.author = bundledPlaylist.author;
                            this.expander.description = bundledPlaylist.description;
                            this.expander.category = bundledPlaylist.category;
                            // The four arrays are passed as read from resources; build produces
                            // the playlist that replaces the source.
                            result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    } while (false);

                    // A cancel during addTracks or build shows through the expander and overrides
                    // any built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; currentPlaylist switches to
                        // it just below.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(Constants.EXTRA_PLAYLIST_ID, result.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast on the same worker thread, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                        break; // done
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        break;
                    }
                } while (false);
            } else if (Constants.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio20965_PlaylistManager.currentPlaylist, intent.getStringExtra(Constants.EXTRA_FILENAME));
            } else if (Constants.ACTION_CANCEL.equals(action)) {
                // see onStartCommand
            }
        } while (false);
    }

    /**
     * Action and broadcast names use ACTION_PREFIX, while extras use the separate EXTRA_PREFIX;
     * KEY_STATUS is the preference key for the persisted status.
     */
    static class Constants {
        static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
        static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        static final String KEY_STATUS = "STATUS";

        Constants() {
        }
    }
}
