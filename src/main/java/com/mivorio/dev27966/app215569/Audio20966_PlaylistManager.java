/*
 * Runs playlist work in the background as a queued IntentService: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. Each LOAD, EXPAND or
 * SAVE intent is handled on one worker thread, while CANCEL is caught in onStartCommand on the
 * main thread and flips volatile flags that the worker checks after loading or expanding. Every
 * step writes its status to SharedPreferences, so the static isLoading, isBusy and isExpanding
 * checks can read it without a running instance. Results go out as local broadcasts, and a loaded
 * or expanded playlist becomes the static current playlist that SAVE and later EXPAND intents use.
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

public class Audio20966_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
     * it is replaced before the matching LOADED or EXPANDED broadcast is sent, so receivers
     * already see the new value.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio20966_PlaylistManager() {
        super("Audio20966_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.action.LOAD", null, context, Audio20966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist; the 86400000 default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null, not an exception, on every failure. A cancelled or failed loader returns null
     * without a new status, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist newPlaylist = null;
        if (currentLoader != null) {
            PlaylistStatus failStatus;
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.loader.load(this, loadFilename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with a max age of 5000 and a timestamp 7000 ms before now, the age
                    // is 7000, which is more than 5000, so the result is STALE and null.
                    long playlistAge = now - this.loader.timestamp;
                    // A positive max age rejects playlists that are older or dated in the future
                    if (maxAgeMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    newPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                }
                return newPlaylist;
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it. If the key is
     * missing, it returns UNKNOWN. A stored string that is not an enum constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Only action names use this prefix. Extra keys start with
     * "com.mivorio.dev27966.app215569.PlaylistManager.extra." and cannot be built from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.";
    }

    /**
     * The in-memory field and the stored preference are written together. commit() writes
     * synchronously, so a readStatus call made right after this one sees the new value.
     * broadcastError reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(String filename, String currentPlayListId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlayListId != null) {
            broadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", currentPlayListId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy, so during expansion both checks are
     * true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // The loader is not cancelled while SAVING, because savePlaylist puts the saving loader in
        // the same field, and cancelling it there would cut off a save.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Holds 1 once any cancellation is detected after loading; zero means the load finished
        // uncancelled.
        int loadCancelled = 0;
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (intent != null) {
            if ("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME");
                // Without the extra, the default max age applies; createLoadIntent always passes
                // 0, which skips the age check.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load returns and overrides its result, so a
                // CANCEL that arrives mid-load reports CANCELLED_LOADING even if a playlist was
                // read. The cancelled flag is never cleared within one instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    loadCancelled = 1;
                }
                if (loadCancelled != 0) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } else if (playlist == null) {
                    return;
                } else {
                    Intent locallyBroadcastIntent = new Intent();
                    locallyBroadcastIntent.setAction("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    locallyBroadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    locallyBroadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", filename);
                    locallyBroadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(locallyBroadcastIntent);
                    return;
                }
            }
            if ("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist set by an earlier LOAD or EXPAND in this
                // process; without one it fails straight away.
                Playlist currentPlayList = currentPlaylist;
                if (currentPlayList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlayListId = currentPlayList.id;
                boolean saveAfterExpanding = false;
                // Each of the four resource ids must name a string-array resource, because all
                // four are passed to getStringArray unconditionally.
                int templateRawResourceId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRawResourceId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRawResourceId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so saving can still be requested;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlayList.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before building so that a CANCEL
                        // on the main thread can reach it through expander.cancel().
                        this.expander = new Playlist.PlaylistExpander(currentPlayList.id, currentPlayList.name);
                        if (this.expander != null) {
                            String[] templates = resources.getStringArray(templateRawResourceId);
                            String[] titles = resources.getStringArray(titlesRawResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsRawResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Description, category, author and artwork are copied from the
                            // current playlist, so the expanded playlist keeps its metadata; id
                            // and name go through the constructor.
                            playlistExpander.description = currentPlayList.description;
                            playlistExpander.category = currentPlayList.category;
                            playlistExpander.author = currentPlayList.author;
                            playlistExpander.artwork = currentPlayList.artwork;
                            playlist = playlistExpander.addTracks(templates, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion discards the built playlist
                // and leaves currentPlaylist unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlayListId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced on the next lines.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING after the EXPANDED
                        // broadcast has gone out.
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlayListId);
                }
                return;
            }
            if ("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent reaches the queue; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Handles the guard failure and an IOException the same way: both fall through to ERROR_SAVING
     * and an error broadcast. A null or empty filename means nothing is written.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            // SAVING is set before the loader field is replaced, so an onDestroy at this point
            // leaves the save loader running.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent locallyBroadcastIntent = new Intent();
                locallyBroadcastIntent.setAction("com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.broadcast.PLAYLIST_SAVED");
                locallyBroadcastIntent.addCategory("android.intent.category.DEFAULT");
                locallyBroadcastIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", saveFilename);
                this.broadcaster.sendBroadcast(locallyBroadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a load or
        // expansion already running on the worker thread; the CANCEL intent is still queued by
        // super, and onHandleIntent matches no branch for it.
        if (intent != null && "com.mivorio.dev27966.app215569.Audio20966.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
