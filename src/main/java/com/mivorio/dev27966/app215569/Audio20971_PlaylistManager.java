/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, reporting each outcome as a local broadcast and recording progress as a status name in
 * private SharedPreferences, which other components read through the static query helpers. A load
 * reads a file through a PlaylistLoader, checks its timestamp against a maximum age and keeps the
 * result in a static field that lives across service instances. An expand builds a larger playlist
 * from that stored one plus four string-array resources and can then save it; a save writes the
 * stored playlist. Expand and save therefore rely on an earlier successful load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, so the
 * fields they touch are volatile.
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

/**
 * An {@link IntentService} subclass for loading, modifying and saving playlists.
 */
public class Audio20971_PlaylistManager extends IntentService {
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
     * the error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared in this instance; the load path checks it
     * after loading and the expand path before building.
     */
    private volatile boolean cancelled;


    /**
     * Static so it outlives each service instance; load and expand replace it on success, while
     * expand and save read it as their input.
     */
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status instead of the instance field, so callers without a service
     * reference see the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio20971_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio20971_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio20971_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code seed the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev27966.app215569.Audio20971.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app215569.PlaylistManager.";
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    /**
     * These result actions are sent only through LocalBroadcastManager, so receivers must register
     * with it.
     */
    static final String ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    // Constants for intent extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;


    public Audio20971_PlaylistManager() {
        super("Audio20971_PlaylistManager");
    }

    /**
     * An intent without the max-age extra would fall back to the one-day default of 86,400,000 ms,
     * which is 24 × 60 × 60 × 1000.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio20971_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero disables the staleness check.
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent is delivered,
        // so it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker may be busy
            // with an earlier job; setting the flags lets that job see the cancel when it next
            // checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and may be queued; onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so destroying the service does not
        // flag the write; a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked by the Android system on a worker thread when an intent is passed to
     * the service.
     *
     * @param intent the Intent that started this service
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLIS);
            // A missing or empty filename goes straight to ERROR_LOADING without creating a
            // loader.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrives mid-load can still leave a playlist or null here;
                // cancellation wins, the result is dropped and an error broadcast reports
                // CANCELLED_LOADING.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_PLAYLIST_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        loadedPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once so that a setCurrentPlaylist call during expansion does not change the
            // source playlist.
            Playlist unexpandedPlaylist = loadedPlaylist;
            String unexpandedPlaylistId = null;
            Playlist expandedPlaylist = null;
            if (unexpandedPlaylist != null) {
                unexpandedPlaylistId = unexpandedPlaylist.id;
                // Each id defaults to 0 when absent, and all four go to getStringArray, so an
                // expand request must carry valid array resource ids.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, but savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so that a cancel from onStartCommand
                        // or onDestroy can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] fileArray = resources.getStringArray(filesResourceId);
                            final String[] titleArray = resources.getStringArray(titlesResourceId);
                            final String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);
                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // it alongside the added tracks.
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.category = unexpandedPlaylist.category;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.artwork = unexpandedPlaylist.artwork;
                            expandedPlaylist = playlistExpander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }
                // Checked after building because a cancel can arrive while tracks are being added;
                // the built result is then discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before loadedPlaylist is replaced and before the
                    // expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                }
                // A save here moves the status from EXPANDED on to SAVING and then SAVED or
                // ERROR_SAVING, each with its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is stored statically; with none stored, savePlaylist ends in
            // ERROR_SAVING and an error broadcast.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Returns the loaded playlist only when its timestamp is within maxAgeMillis of the current
     * time, or always when maxAgeMillis is zero or negative. For example, with one day allowed and
     * a timestamp ten hours old, the difference of 36,000,000 ms passes and the status becomes
     * FRESH; a timestamp in the future gives a negative difference and STALE. On cancel or failure
     * it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                final long currentSystemTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                final long diffMillis = currentSystemTime - playlistLoader.timestamp;
                if (maxAgeMillis <= 0 || (diffMillis >= 0 && diffMillis <= maxAgeMillis)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // Leaves the playlist null, so the caller broadcasts not-loaded with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reuses the playlistLoader field for writing, which also lets onDestroy see it; any rejected
     * argument or IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent messageIntent = new Intent();
                messageIntent.setAction(ACTION_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);

                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor statusEditor = sharedPreferences.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", newStatus.name());
                statusEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Returns UNKNOWN when no status has been written; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets receivers match the actions built from this prefix without knowing each full action
     * string.
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }
}
