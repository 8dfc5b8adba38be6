/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. Callers send an action intent (createLoadIntent
 * builds the load one), and onHandleIntent dispatches it to loadPlaylist, the expand branch or
 * savePlaylist. Progress is kept in a status field that setStatus also writes to private
 * SharedPreferences, so static helpers such as getStatus and isExpanding can read it without a
 * service instance. The current playlist lives in a static field: a load stores it, an expand
 * replaces it, and a save writes it to a file. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the loader and expander while a long request may still be running
 * on the worker thread.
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

public class Audio20969_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it on each load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError copies it into EXTRA_STATUS, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing resets it, so later load and expand requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returned by getActionPrefix, so receivers can build or match the broadcast actions below.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev27966.app215569.Audio20969.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Public so that receivers can read the playlist id and the status name from the broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS";

    private static final String PREFS_PLAYLIST_MANAGER =
            "com.mivorio.dev27966.app215569.Audio20969.PlaylistManager";
    private static final String PREF_KEY_STATUS =
            "STATUS";

    /**
     * 86,400,000 ms; this is the default age limit when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio20969_PlaylistManager() {
        super("Audio20969_PlaylistManager");
    }

    /**
     * Puts a max age of 0 into the intent, which loadPlaylist treats as no age limit, so the file
     * is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent loadIntent = new Intent(
                ACTION_LOAD, null, context,
                Audio20969_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * data is fresh enough, otherwise null. STALE, NOT_FOUND or ERROR_LOADING record the reason,
     * and a cancelled or failed load leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so time spent reading the file does not
                // count toward the playlist's age.
                long loadAttemptTimeMilliSecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long loadAgeMilliSecs = loadAttemptTimeMilliSecs -
                            this.loader.timestamp;
                    // With a one-day limit of 86,400,000 and a loader timestamp 90,000,000 ms
                    // before the attempt, the age exceeds the limit and the status becomes STALE.
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    if ((maxAgeMilliSecs > 0) &&
                            ((loadAgeMilliSecs < 0)
                                    || (loadAgeMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call made by any instance, and
     * gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that a later ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio20969_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. On success it returns early after the SAVED broadcast, and an IOException falls
     * through to the same error path.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in this.loader so that onDestroy finds it, and because the status is SAVING,
            // onDestroy leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is updated before this returns, and the
     * static helpers read the new value right after.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus first; the filename and id
     * extras are only added when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the two helpers below check only the persisted status, not a live service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate, before any intent is handled, because every broadcast in this class
        // goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished loader, unless a save is in progress.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) &&
                (this.loader.isPending() || this.loader.isRunning())) {
            // Setting the state directly marks the loader cancelled, which isCancelled then
            // reports.
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Expanders are cancelled even during a save, unlike loaders.
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always passes
                // 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MILLISECS_IN_DAY);
                // A null or empty filename is rejected before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null result, since a cancelled load also returns null and
                    // would otherwise be reported as not loaded.
                    if (this.cancelled ||
                            ((this.loader != null) && this.loader.isCancelled()) ||
                            ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // Carries the status, so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart.
                        final Intent loadFailedIntent = new Intent();
                        loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadFailedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(loadFailedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigns the static field, so later expand and save requests use this
                            // playlist.
                            this.loadedPlaylist = loadedPlaylist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist =
                        Audio20969_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when the intent lacks it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, because
                    // "".equals(null) is false, and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfter =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived earlier stops the expand here, before any resources
                    // are read, and nothing is saved.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (loadedPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander starts from the loaded playlist's id and name.
                            this.expander =
                                    new Playlist.PlaylistExpander(loadedPlaylist.id,
                                            loadedPlaylist.name);
                            if (this.expander == null) {
                                expandedPlaylist = null;
                            } else {
                                // The four arrays are read as parallel lists and handed together
                                // to addTracks.
                                final String[] files =
                                        resources.getStringArray(filesId);
                                final String[] titles =
                                        resources.getStringArray(titlesId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesId);

                                // Copies the channel details, so the expanded playlist keeps the
                                // same description, artwork, author and category.
                                this.expander.description = loadedPlaylist.description;
                                this.expander.artwork = loadedPlaylist.artwork;
                                this.expander.author = loadedPlaylist.author;
                                this.expander.category = loadedPlaylist.category;
                                expandedPlaylist =
                                        this.expander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }

                    // cancel() can run on the main thread while build is working, so this is
                    // checked afterwards. A cancelled expander is reported as CANCELLED_EXPANDING
                    // even if a playlist came back, and that playlist is dropped.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later
                            // ACTION_SAVE writes the expanded version.
                            this.loadedPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, and the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No loaded playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds; savePlaylist sets SAVING again
                // itself.
                savePlaylist(Audio20969_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
        // while an earlier request is still running on the worker thread. stopSelf then destroys
        // the service, and onDestroy cancels anything still pending.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
