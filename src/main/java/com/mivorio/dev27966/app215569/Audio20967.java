/*
 * Runs an audio playlist screen: it gets a playlist of tracks, shows it in a RecyclerView, and
 * mirrors a bound AudioService in a seek bar, time labels, a title and play/pause buttons. onStart
 * binds the playback and cache services and registers three local broadcast receivers, and onStop
 * saves state, unbinds and unregisters, so the two calls come in pairs. The playlist is either
 * built at once from resource arrays or arrives through Audio20967_PlaylistManager, whose
 * broadcasts replace the playlist field and resync the service. Shuffle and repeat modes are kept
 * in shared preferences, and context-menu actions start ringtone, download, share and track-info
 * work.
 */
package com.mivorio.dev27966.app215569;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as a listener in three ways: the player buttons call onClick, and PlaylistAdapter calls
 * onTrackSelected and onCreateTrackContextMenu, which is why refreshPlaylistView hands this to the
 * adapter three times.
 */
public class Audio20967 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

	// Properties and members
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    private static boolean defaultEnabled = true;

    /**
     * Set in onCreate and never reset. onClick, playTrack, updatePlayerUi and AudioServiceReceiver
     * call listView.getAdapter() without a null check, so they rely on onCreate having found the
     * recycler view.
     */
    protected RecyclerView listView;
    /**
     * Kept so refreshPlaylistView can scroll to a saved row and savePlaylistState can read the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. After onServiceConnected it can be the very object the service
     * holds, or a separate list that isSameAs compares with the service's copy; many branches
     * choose between acting on the service and acting locally by that test.
     */
    private Playlist playlist;
    private CacheListener pendingLoader;
    /**
     * Taken from the binder in onServiceConnected, null before the first connection and cleared in
     * onDestroy, which is why uses here test it against null or go through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, the download and delete actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * A new task starts on each cache connection and is cancelled in onStop, so its background
     * loop ends when the screen leaves view.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from the cache service's connection until its disconnect or onStop; onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;
    /**
     * Position requested through the AutoPlayTrack intent extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it and resets it to -1, so the request plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is waiting, the first track is played once a playlist and the
     * service are both present; the flag is cleared after use.
     */
    private boolean reloadPending;
    /**
     * Looked up again by updatePlayerUi and resetProgress because onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Context-menu group waiting for a permission result (1 ringtone, 2 notification, 3 alarm), or
     * -1. It doubles as the runtime permission request code, so onRequestPermissionsResult can map
     * the answer back to a ringtone type.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; the two are set and cleared together,
     * and -1 means nothing is pending.
     */
    private int pendingRequestArg = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Obtained in onCreate; onStart registers and onStop unregisters every receiver through it, so
     * the broadcasts stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the text on screen instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state; applyThemeColors recomputes this and inactiveColor in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * Background for the music controls, taken from the toolbar swatch's primary color.
     */
    private int toolbarColor;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; onStart checks it so a bind still
     * waiting for its connection is not made a second time.
     */
    private boolean bindRequested = false;
    /**
     * Flipped on each blinker run; true means the next run makes the current-time label visible.
     */
    private boolean blinkState = false;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in instance state and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label between visible and invisible, so repeated runs make it
            // blink; before the label is found nothing flips and blinkState stays as it is.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Built by the field initializer on the thread that creates the activity, so runnables posted
     * from showTrackInfo and onPrepareDialog run on the UI thread whatever thread calls those
     * methods.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * These flags start true. The first three gate the ringtone, notification and alarm
     * context-menu items and their handling, shareMenuEnabled gates the share item, and
     * shareOptionEnabled keeps or removes the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Whether the track resource arrays need expanding by the playlist manager. It is saved across
     * recreation and decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Refreshes the seek bar and the current-time label once, then reposts itself after 1000 ms
     * while the service reports playing, so the label ticks about once a second and stops by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the progress bar
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads "0:00"
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost is decided after the update, so the last position before a pause
                    // is still shown.
                    boolean stillPlaying = audioService.isPlaying();
                    if (stillPlaying)
                    {
                        // Posting on the seek bar runs the next tick on the UI thread; once onStop
                        // drops the seekBar field, the next tick finds it null and posts nothing
                        // more.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean needRefreshAction;
    private boolean progressPending;
    private MenuItem refreshItem;

    // Audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The playback service's connection, bound from onStart and from playTrack; onStart only
        // binds when neither serviceBound nor bindRequested is set.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the calls below go straight
            // to it in this process; the result may still be null, hence the checks that follow.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist handoff, so when the service already plays
            // this list the seek bar, times and title show its state at once.
            updatePlayerUi();
            // A new screen attached to a paused service starts blinking the time label, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // Pass playlist to service
            if (playlist != null && audioService != null) {
                // The service's playlist decides the handoff: a missing or empty one takes this
                // screen's playlist; an equal one is adopted here so both sides share one object;
                // a different one is left alone, so a list playing from elsewhere keeps going.
                Playlist playlistCopy = audioService.getPlaylist();
                if (playlistCopy == null || playlistCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playlistCopy)) {
                    // After adopting, index and shuffle changes made through this field reach the
                    // service's list directly, which is why the adapter is pointed at the same
                    // object.
                    playlist = playlistCopy;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistCopy);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // A track playing or paused on this list is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track started, so a later connection does not
                    // replay the request.
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    // A pending reload plays the first track here without checking the service
                    // state; refreshPlaylistView's version of this step first requires the service
                    // to be stopped, or paused on another list.
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // The indicators read shared preferences, so they are drawn even when no playlist was
            // handed over.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old object until onDestroy or the
            // next connection.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final  void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before this screen's own file is preloaded, and only then
            // does CacheSyncTask reconcile the playlist with the service.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Audio20967_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheTask.owner = Audio20967.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

	// Private methods
    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it differs from
        // getPreferences(MODE_PRIVATE), the activity's own file used for listIndex and the saved
        // player state.
        return getSharedPreferences("com.mivorio.dev27966.app215569.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins. getString falls back to SEQUENTIAL when the key is absent and valueOf
     * never returns null, so the playlist, service and SEQUENTIAL fallbacks below are reached only
     * when getPrefs returns null. A stored name that is no ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE: a missing key gives OFF, and the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Always gives "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager gets the playlist through the static setCurrentPlaylist, not as an extra, so the
     * setter must run before startService; the intent only names the file, the same name
     * requestPlaylistLoad asks for.
     */
    private void savePlaylist() {
        // Save playlist
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.SAVE",
                null, this, Audio20967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20967_playlist.json");
        Audio20967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when either side is missing, so it also guards the audioService uses in onClick's prev
     * and next branches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. With the service playing this
     * list it syncs max, position, times, title and buttons; otherwise it resets everything to an
     * idle state with the no_track title. Without a seek bar in the layout nothing happens.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The max is the duration, so progress and position share the service's unit
                    // and the listener below can pass progress straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view cache was cleared, no title is set,
                    // or it still reads no_track; playTrack clears trackTitleView for this, while
                    // a title set by a broadcast or error otherwise stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentText = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);
                    // A duration of -1 shows "0:00", as a position of -1 does.
                    int total = audioService.getDuration();
                    String totalText = "";
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    // Starts the once-a-second ticks only while playing; a paused track keeps a
                    // fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar is enabled but stays at zero until a call after
                    // preparation sets its max.
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser keeps progressUpdater's own setProgress calls from seeking;
                        // only a drag by the user reaches seekTo, and only while this list is the
                        // one playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle branch: the bar is disabled so it cannot be dragged while nothing from this
                // list plays.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so they reflect the idle service state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is shown. started alone is not enough: with started true but
     * the service playing another list, the play button appears.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean playing = (started && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Making the label visible matters because the blinker can stop mid-cycle while the label is
     * hidden; if the label was never found, this does nothing.
     */
    private void stopTitleBlink() {
        // If there's a Blinker running...
        if (blinker != null && currentTimeView != null) {
            // ... stop it
            blinker.stop();
            // Make sure the view is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for the Stopped state; the time label is reset even when no seek bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText is stored before the view lookup, so saved state and the no_track checks see the
     * text even when the layout lacks a title view.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Caches the label on first use; the blinker toggles visibility on the same view.
     */
    private void setCurrentTime(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays. The playlist handed
     * over carries only name, modes, id and AUTOMATIC expand mode; SAVE_AFTER_EXPANDING has the
     * manager also store the result under the same file name. The refresh animation runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void requestPlaylistExpand() {
        // Expand playlist
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20967_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio20967/playlist_215569_27966_20967";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        // The id is the class name, the same id onCreate gives a playlist it builds itself.
        pe.id = getClass().getName();
        Audio20967_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20967_track_files);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20967_track_titles);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20967_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20967_track_types);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20967_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Without a refresh item yet, progressPending stays true; onCreateOptionsMenu calls this again
     * once it finds the item, and onSaveInstanceState carries the flag over a restart.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    /**
     * progressPending is cleared even without an item, so a later menu creation does not start the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Puts the playlist into the adapter, scrolls to the saved row and then runs any pending
     * autoplay. It returns at once without a list view, and the autoplay part needs both a
     * playlist and a service.
     */
    private void refreshPlaylistView() {
        if (listView == null) {
            return;
        }

        if (listView.getAdapter() == null) {
            // The first call creates the adapter with this as context and both listeners; later
            // calls only swap the playlist so the view keeps its adapter.
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio20967));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to last track
            int index = prefs.getInt("listIndex", 0);
            // listIndex is written by savePlaylistState on pause and before a refresh; without it
            // the list starts at row 0.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start requested track
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another list;
                // whatever is playing or paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even if nothing started, so the request is used once.
                autoPlayTrack = -1;
            } else if (reloadPending) {
                // Start first track
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to do
                return;
            }
            // Both branches above clear reloadPending, so an autoplay request also cancels a
            // pending reload.
            reloadPending = false;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
     * activeColor; OFF and any other value show the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon the button already has; the other
     * modes set the shuffle icon and the off tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * False for a null or empty path or without a cache service; otherwise the cache service maps
     * the stored name to a path and the file must exist there. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Texts for the track info dialog: showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState and onCreate carry them over recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched, set when the info action runs and cleared on a result,
     * failure or cancel. onSaveInstanceState stores it, so a recreated screen knows a fetch was
     * under way and loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is meant to be open; OK and cancel reset it, and it is saved so
     * onCreate and onSaveInstanceState know to keep the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by isNewHtml: a live stream whose URI equals it is not fetched again, and its
     * dialog opens without stream metadata. volatile makes a write from any thread visible to the
     * others.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate asks AppInfo; the share texts use it to name the app.
     */
    int logoResId = -1;
    /**
     * The info dialog's content view, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved only while it shows and reapplied after layout in
     * onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;

	// Overrides
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static resolver shared by every instance, with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters here: layout stub, buttons and list come first, then the saved state, which
     * sets the load's maximum age, and only then the playlist request. The findViewById calls
     * right after super.onCreate need the content view already in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio20967_activity_title);

        // Layout ViewStubs
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up music controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain the recycler view.
        listView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // updates need no relayout of the parent.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));

        // Check logo
        if (logoResId == -1) {
            // Looked up only once per instance.
            logoResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the info dialog was showing or a fetch was under way; it drops the
        // load's maximum age to 0 below.
        boolean showingOrGettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Remember whether showing menu track info and last bad7 HTML source url
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingOrGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable gives null when the key is absent, which is the case when no fetch was
            // running at save time.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status string
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text; onServiceConnected may still replace it when it reads
            // no_track.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Check for progress and refresh action
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Refresh and expandability flags come back so the options menu and onStop behave as
            // they did before recreation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get auto play track, reload playlist request
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;

        // Get the playlist
        if (!Audio20967_PlaylistManager.isLoading(this)) {
            // Runs only when the manager is not already loading; otherwise no second request goes
            // out and its broadcast delivers the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio20967_track_types, R.array.Audio20967_track_files);
            if (playlistExpandable) {
                // Try to refresh automatic playlist
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, that is 24 hours, on an ordinary start, and 0
                // when the info dialog was showing or a fetch was under way. For example, a
                // recreated screen with the dialog open sends 0.
                requestPlaylistLoad(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
            } else {
                // Manual playlist: just set it up
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio20967/playlist_215569_27966_20967";
                // addTracks reads the parallel resource arrays of files, titles, descriptions and
                // types; the result is shown at once without the manager.
                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Audio20967_track_files,
                        R.array.Audio20967_track_titles, R.array.Audio20967_track_descriptions,
                        R.array.Audio20967_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are worked out again from the arrays; with saved state
            // the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio20967_track_types, R.array.Audio20967_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A screen created while an expansion runs resumes the refresh animation.
            if (Audio20967_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set lateral volume control to alter media level
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Show ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null; rotation then stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors for theme-derived colors until the toolbar swatch supplies an
        // accent.
        applyThemeColors(-1);
    }

    /**
     * A primary color of -1 leaves the controls' background as it is; the accent, -1 included,
     * goes on to applyThemeColors, which treats -1 as use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // The cast needs the view carrying the music_controls id after the stub's inflation to
            // be a LinearLayout.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Managed dialogs: onCreateDialog builds a dialog once per id and onPrepareDialog runs on each
     * showDialog, until removeDialog discards it. Id 3 is the progress shown while info loads, id
     * 2 the info itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears pendingItem so saved state no
                        // longer records it; removeDialog makes the next request build a fresh
                        // progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent since the dialog supplies the frame; trackInfoView
                // keeps it for later lookups.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play and pause go to the service as intents. Prev and next go to the service only while it
     * plays this list, and otherwise just move the local selection and redraw. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the index
                    // refers to this list; without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is also what onStart and the download-and-play request send.
                    intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Only the selected position changes; nothing goes to the service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                String toast = null;
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                // Example: REPEAT_MODE stored as OFF becomes ONE_TRACK with the
                // repeating_current_song toast; a second tap gives ALL_TRACKS, a third OFF again.
                switch (repeat) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        applyRepeatMode(newMode, toast);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        applyRepeatMode(newMode, toast);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        applyRepeatMode(newMode, toast);
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the stored preference, then
     * shows the toast when its text is non-empty. Turning shuffle on reshuffles the local list at
     * once; turning it off only changes the mode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Remember shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // Apply to the service's copy
        Playlist playlistCopy = null;
        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when hasSameOrder returns false, and
                // always when there is no local playlist; when the service holds the very object
                // shuffled above, it is compared with itself.
                boolean changed = true;
                if (playlist != null) {
                    changed = !playlistCopy.hasSameOrder(playlist);
                }
                if (changed)
                {
                    playlistCopy.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save changes to SharedPreferences immediately
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call and a later process
                // both read the new value.
                editor.commit();
            }
        }

        // Show text, if any
        if (toast != null && toast.length() > 0) {
            // The options menu passes null, so only taps on the indicator show a toast.
            showToast(toast);
        }
    }

    /**
     * The service gets the repeat mode through its own setter rather than through its playlist;
     * the local list and the preference get it too, so getRepeatMode and the service agree.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save changes to SharedPreferences immediately
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * accentColor -1 takes the active color from the primary text color of a context themed with
     * toolbar_theme; any other value is used as given. The inactive color is derived from the
     * active one, so the order of the two steps matters. Buttons and labels get the active tint,
     * both indicators the inactive one until updateModeIndicators retints them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            activeColor = accentColor;
        }
        // Without a toolbar theme both colors end up equal.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Ignores null or empty text; the Toast is made once and after that only its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "Title (album, artist, year)" from the non-empty parts only. For example, title
     * "Intro" with artist "Band" and no album or year gives "Intro (Band)". Web links add the
     * URI after a space. Without a title, the URI alone is used. The text goes into the
     * listening_to format; with neither, it stays empty, so the caller can fall back.
     */
    private String describeItem(AudioItem item) {
        String track = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                String title = trackTitle;
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    // Example: album "A", artist "B" and year "1999" give "Intro (A, B, 1999)"; a
                    // year alone gives "Intro (1999)".
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.shouldShareUri())
                {
                    String name = item.uri;
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += name;
                }
                track = title;
            }
            else
            {
                // Use the name only
                String name = item.uri;
                if (name != null && name.length() > 0)
                {
                    track = item.uri;
                }
            }
        }
        if (track.length() > 0) {
            track = getString(R.string.listening_to, track);
        }
        return track;
    }

    /**
     * Everything saved is read back in onCreate; this override only delegates.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        // Perform normal stuff
        super.onResume();
    }

    /**
     * Saving the list position and playlist state on every pause keeps the stored values current
     * whenever the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Marks that a retain was requested and returns the base class's object unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those onCreate reads. TrackInfoScrollY is written only while
     * the dialog shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Note if getting or showing track info
        if (pendingItem != null) {
            // Only an active fetch is stored; a missing key reads back as null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null)
                {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Note progress and refresh action
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Note status string
        outState.putString("StatusText", statusText);
    }

    /**
     * The share action is pinned to the bar with its icon when enabled, or removed. The refresh
     * item stays only when the playlist can be refreshed, and a refresh that began before the menu
     * existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initialize the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // If there's a refresh request pending...
            if (progressPending) {
                // ...show the progress indicator
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so changes
     * made through the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checkbox
        MenuItem selectItem = menu.findItem(R.id.shuffle_mode);
        if (selectItem != null) {
            SubMenu items = selectItem.getSubMenu();
            if (items != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                selectItem = items.findItem(id);
                if (selectItem != null)
                {
                    selectItem.setChecked(true);
                }
            }
        }

        selectItem = menu.findItem(R.id.repeat_mode);
        if (selectItem != null) {
            SubMenu items = selectItem.getSubMenu();
            if (items != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not listed keep the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                selectItem = items.findItem(id);
                if (selectItem != null)
                {
                    selectItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when handled here, otherwise asks the base class. The shuffle entries leave
     * handled false, so the base class is asked about them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Handle item selection
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Without a playlist the repeat entries are not applied and go on to the base class.
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The list position is saved first so the rebuilt list scrolls back to the same row.
            savePlaylistState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
        {
            // Shows the no_current_track message and moves nothing.
            String text = getString(R.string.no_current_track);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.share:
            // The share text takes the first source available: the service's now-playing text when
            // prepared and not no_track, plus the URI if shouldShareUri; else describeItem on the
            // local current item; else listening_to with the app name. Example: now-playing "Song"
            // with a shareable URI u gives listening_to for "Song", a space, then u.
            String track = "";
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    track = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.shouldShareUri())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }
                    track += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                track = describeItem(currentItem);
            }
            // Covers an unprepared service with no current local item as well as an item with
            // neither title nor URI.
            if (track.length() == 0)
            {
                track = getString(R.string.listening_to, AppInfo.getAppName(this, logoResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, track);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            // Stop playback
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            // Let parent handle it
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Stores the first completely visible row as listIndex, using 0 when no row is fully visible
     * and the layout manager reports -1, plus the playlist's player state name and current index,
     * in the activity's own preferences. Nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null)
        {
            // Remember state of list
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The outcome comes back as a broadcast: PLAYLIST_LOADED installs the list and
     * PLAYLIST_NOT_LOADED falls back to requestPlaylistExpand. onCreate passes 0 or 24 hours as
     * the maximum age, onRestart 24 hours.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.action.LOAD", null, this,
                Audio20967_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20967_playlist.json");
        loadIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once, then builds the dialog texts inside a handler post so
     * removeDialog and showDialog run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Update main UI from UI thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newTitle;
                    String newDescription;
                    // Metadata counts only when non-null and not the object StreamMetadata.empty()
                    // returns; onPrepareDialog passes that object for a live stream whose URI
                    // matches lastBadHtml.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song "Tune" give "Radio One", a
                            // blank line, then "Tune", using the platform line separator.
                            newTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            newTitle = item.title;
                        }
                        String serverStatus;
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            serverStatus = getString(R.string.metadata_status_online);
                        } else {
                            serverStatus = getString(R.string.metadata_status_offline);
                        }
                        // Each statistic is a format string filled from the metadata; the lines
                        // are joined into the Shoutcast section of the dialog.
                        newDescription = serverStatus
                        		+ lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        new Object[] { metadata.currentListeners, metadata.uniqueListeners })
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        new Object[] { metadata.peakListeners })
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        new Object[] { metadata.maxListeners })
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        new Object[] { metadata.bitrate });
                    } else {
                        // Without metadata the dialog shows only the item's title and description.
                        newTitle = item.title;
                        newDescription = "";
                    }
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newDescription;
                    // Artist, album and year are emptied, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url is never new, and with no
     * bad URL recorded any non-null url is.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // The fetch is over: no task to cancel, and no fetch to note in the saved state.
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Only the scroll offset is reset, so the next prepare of the dialog scrolls to the top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    // Dialog 2 is built again for the new track.
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative positions from the adapter are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * trackIndex is a playlist position. The current index is set first, so the selection moves even
     * without a service. With no adapter item or no service, nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clear title view so it will be updated on connect
                trackTitleView = null;
                // Binding uses the same play intent, and the connection callback then refreshes
                // the UI; when already bound the refresh happens here instead.
                if (!serviceBound) {
                    bindRequested = true;
                    // bindRequested stops onStart from binding again and makes onStop unbind even
                    // before the connection arrives.
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Defaults to true when there is no TelephonyManager; PHONE_TYPE_NONE gives false. The
     * ringtone menu item and the ringtone type both depend on it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Each item's id is a playlist position and its group the action, as onCreateTrackContextMenu
     * sets them. An id of -1 and any unlisted group go to the base class. Every listed group
     * reports handled, even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int menuId = item.getItemId();
        if (menuId == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();
            handled = true;
            switch (group) {
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs system-settings write access first, then storage
                        // permission; without the first, the group and position are stored and the
                        // user is asked, and onActivityResult resumes the flow.
                        if (canWriteSettings())
                        {
                            handleAudioPermission(1, menuId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, menuId);
                        }
                    }
                    break;
                case 2:
                    // Set notification ringtone
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                        {
                            handleAudioPermission(2, menuId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, menuId);
                        }
                    }
                    break;
                case 3:
                    // Set alarm ringtone
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                        {
                            handleAudioPermission(3, menuId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, menuId);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        AudioItem audioItem;
                        String shareText = "";
                        if (playlist != null) {
                            // menuId is the position, so the item shared is the one the menu was
                            // opened on.
                            audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, logoResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                // No item selected
                                int messageResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            int messageResId = R.string.error_no_playlist;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info: fetched when the progress dialog is prepared
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3): onPrepareDialog reads
                            // it to start the fetch and otherwise posts the failure runnable.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        // Only downloadable items that are not live streams qualify; other items
                        // are ignored without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents from matching each other or earlier ones, since
                            // PendingIntents whose intents differ only in extras are treated as
                            // the same.
                            int pendingId = IdGenerator.next();
                            Playlist copy = playlist;
                            String autoPlayTitle = audioItem.title;

                            // Set up Play at expected index when ready
                            Intent initIntent = new Intent("com.mivorio.dev27966.app215569.audio.action.PLAY", null, this,
                                    AudioService.class);
                            // The play request bundles the position, the playlist id, the
                            // manager's action prefix and, when non-empty, the title.
                            initIntent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", menuId);
                            initIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                            if (copy != null)
                            {
                                initIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_ID",
                                    copy.id);
                            }
                            initIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio20967_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                initIntent.putExtra("com.mivorio.dev27966.app215569.extra.TITLE", autoPlayTitle);
                            }
                            // A PendingIntent that loads the saved playlist file travels inside
                            // the play request.
                            Intent loadIntent = Audio20967_PlaylistManager.createLoadIntent(this, "Audio20967_playlist.json");
                            initIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this,
                                    pendingId,
                                    initIntent, 0);
                            if (intent != null) {
                                // With the cache service bound the download is queued directly
                                // with the play PendingIntent; otherwise a DOWNLOAD intent to
                                // AudioCacheService carries the URI, AUTOPLAY and the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", audioItem.uri);
                                    // Always autoplay
                                    serviceIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent is reported as failing to start the audio
                                // service.
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Plain download: no play request is attached, and the intent fallback
                            // sends AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", audioItem.uri);
                                // Never autoplay
                                serviceIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel Downloading
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the item at that position.
                case 14:
                case 15:
                    // Play
                    playTrack(menuId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Is target active?
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop apply only when the service plays this list and the
                        // menu's position is its current index; other items are left alone.
                        boolean playingItem = playingPlaylist
                                && playlist.isCurrentIndex(menuId);

                        if (playingItem) {
                          audioService.startPosition = 0;
                          audioService.setAutoResume(false);
                          // Yes. Pause.
                          Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                  audioService.getClass());
                          startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        // Is target active?
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingItem = playingPlaylist
                                && playlist.isCurrentIndex(menuId);

                        // If so, stop it
                        if (playingItem) {
                          audioService.startPosition = 0;
                          audioService.setAutoResume(false);
                          // Yes. stop.
                          Intent intent = new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass());
                          startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart
                    if (audioService != null && playlist != null) {
                        // Is target active?
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingItem = playingPlaylist
                                && playlist.isCurrentIndex(menuId);
                        boolean refresh = false;

                        // A playing item is sought back to 0 and its cached position reset; any
                        // other item only has its cached position reset, which needs the cache
                        // service. Rows are redrawn only when something changed.
                        if (playingItem) {
                            // Reset playback to the beginning
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(menuId), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Mark the item unplayed
                            audioCacheService.setPlaybackPosition(playlist.getUri(menuId), 0);
                            refresh = true;
                        }
                        // If the view was changed, refresh it
                        if (refresh) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // With the cache service bound the file is deleted directly, otherwise
                            // through a DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Maps RingtoneManager types to display names for the error toasts; any other type throws
     * IllegalArgumentException. setAsRingtone passes only the three handled types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * For id 2 each section (artist, album, year, Shoutcast, description) shows heading, rule and
     * text only when its text is non-empty and is GONE otherwise; the title falls back to
     * track_has_no_title. For id 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Update supplied dialog
        switch (id) {
            case 2:
                // Nothing is filled when the dialog was closed, so its views keep earlier
                // contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String newTitle = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                newTitle = trackInfoTitle;
                            } else {
                                newTitle = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(newTitle);
                        }

                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                // Show info
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                // Show info
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                // Show info
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast metadata
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                        }

                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                // Show info
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    // The scroll is posted so it runs after layout; before the
                                    // dialog is laid out the scroll view has no content height and
                                    // scrollTo would stay at the top.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Get the item whose info is requested
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask unless their URI matches lastBadHtml, in
                    // which case the dialog opens at once with no stream metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio20967_TrackInfoResultListener listener = new Audio20967_TrackInfoResultListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        Audio20967_TrackInfoCallback listener = new Audio20967_TrackInfoCallback(this, audioItem);
                        // Assets are read through a file descriptor from the app's assets; every
                        // other item is fetched by URI with RemoteInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A restarted screen's list may still be loading.
                                if (playlist != null && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // openFd throws IOException when the asset cannot be opened; the
                                // fetch state is cleared so nothing is saved as in flight.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // Just show track name
                                if (handler != null) {
                                    handler.post(new Audio20967_TrackInfoReadyRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Handle online resource
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item no fetch starts and the failure runnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio20967_TrackInfoFailureRunnable(this));
                    }
                }
                break;
        }
    }

    // Respond to updates from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts only while the service plays this screen's playlist; every broadcast, errors
         * included, is dropped otherwise, and also when audioService is null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                // Ignore event when not playing
                return;
            }

            // If state changed...
            if ("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; the four cases
                // set buttons, blink and progress.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped: {
                        // Reset progress bar and normal indicators
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped clears the title to an empty string unless it shows no_track, so
                        // the idle title survives.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing rebuilds the whole player UI, which also starts the progress
                        // ticks.
                        updatePlayerUi();

                        // Reset blinker
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Show appropriate indicators
                        updatePlayPauseButtons(false);
                        // Paused blinks the time label until a Playing, Stopped or Preparing state
                        // stops it.
                        startTitleBlink();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as started, so the pause button shows while the track
                        // loads, and the bar and time restart from zero.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset progress bar and normal indicators
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek and time
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev27966.app215569.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update display text
                String text = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. While the service is stopped, a real text
                // replaces the title only when none is set or it reads no_track; otherwise the
                // title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If stopped, don't overwrite trackTitle with new text
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // If it's the first time, use the text
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev27966.app215569.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev27966.app215569.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
            return;
        }
    }

    // Respond to updates from audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Respond to updates from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app215569.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands a loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list. Both callers pass the playlist field
        // they have just set, so isIdentical below compares the service's list with the loaded one
        // itself.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkConsistency();
                // When isIdentical reports a match, the index mapping is skipped and only
                // playerState and the service's list are set.
                if (!currentPlaylist.isIdentical(playlist))
                {
                    // Only sync when the service plays the same playlist
                    if (!currentPlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // Get current index of service copy
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service copy's index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first as an item, then by URI, giving -1 when not found or when nothing is
                    // current. Example: the copy says 3 but the playing item sits at 5 in the
                    // loaded list, so 5 is used.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Update the index of the loaded playlist
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        // An invalid index, -1 included, leaves the loaded list's own current
                        // index.
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The service now holds the loaded list whether or not it had one before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Respond to updates from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded list replaces the field and is pushed to the service; NOT_LOADED
         * falls back to expanding, and ERROR only stops the animation for a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist has been loaded
                boolean syncService = true;
                // syncService is worked out against the old playlist before the field is replaced:
                // true when the service has no list or plays the same one, false when it plays
                // another list or is missing.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = false;
                }
                // The stored modes override whatever the loaded list carries, so the user's
                // choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Read from the manager's static holder, the same one savePlaylist and
                // requestPlaylistExpand write to.
                Playlist loadedPlaylist = Audio20967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved again under the same file name.
                    savePlaylist();
                    // Sets the list and start position once more after syncServicePlaylist, which
                    // leaves a service playing a different list untouched.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: expand it
                requestPlaylistExpand();
            } else if ("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which SAVE_AFTER_EXPANDING leaves
                // to the manager, and the player UI refresh.
                boolean syncService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Operation failed: respond accordingly
                String statusStr = intent
                        .getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must name a PlaylistStatus constant; saving and loading errors change
                    // nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Ignore
                    }
                }
            }
            // Ignore all others
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses. If access is now granted and
     * a ringtone action is pending, the flow continues with the storage permission step; otherwise
     * the pending action is dropped. The base class always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check the result of the write settings request
        if (requestCode == 50) {
            if (canWriteSettings())
            {
                // Handle now if awaiting callback
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    handleAudioPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M (API 23) write access needs no runtime grant, so this returns true; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The group and position are stored before the dialog because the answer arrives later through
     * onActivityResult. OK opens the system screen for this package's write-settings access;
     * Cancel, any other button and back-dismissal clear the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request needed permission
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app215569"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User refused
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Handle dialog cancellation
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, listener)
                .setNegativeButton(R.string.button_cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it the request code (1, 2 or
     * 3) becomes the permission request code, after a rationale dialog when Android asks for one,
     * and onRequestPermissionsResult finishes the job. With it the sound is set at once: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private void handleAudioPermission(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // pendingRequestCode is read at the moment OK is tapped; it still holds
                        // the request code stored above.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request needed permission
                            ActivityCompat.requestPermissions(Audio20967.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User refused
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        default:
                            // Cancelled
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Handle dialog cancellation
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

                // pendingRequestCode and pendingRequestArg are set for
                // callback
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 3:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            // Clear pendingRequestCode and pendingRequestArg, done processing
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types as in handleAudioPermission, with the position from
     * pendingRequestArg. An empty result array, as for an interrupted request, sets nothing; other
     * codes go to the base class. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is granted, set the ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 3: {
                // If request is granted, set the alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                // If request is granted, set the notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                // Clear pendingRequestCode and pendingRequestArg, done processing
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                return;
            }
        }

        // Clear pendingRequestCode and pendingRequestArg, done processing
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position with an item, not a
     * live stream, and a phone radio for TYPE_RINGTONE. Each failure shows a toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemNumber, int ringtoneType) {
        // Check external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get selected playlist item
                boolean havePlaylistItem = playlist.isValidIndex(itemNumber);
                AudioItem audioItem = null;
                if (havePlaylistItem) {
                    audioItem = playlist.getItem(itemNumber);
                }
                if (audioItem != null) {
                    // Check compatibility with phone type
                    if (audioItem.type.isLiveStream()) {
                        // For now, just tell the user we can't do it
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // For now, just tell the user we can't do it
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Launch service to download and set file, if possible
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // No item selected
                    int messageResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                int messageResId = R.string.error_no_playlist;
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
            .show();
        }
    }

    /**
     * Only expandable playlists react: ads are reset, an EXPANDED status expands again, a SAVED
     * status loads with a 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio20967_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the playback service unless bound or already binding, binds the cache service when not
     * bound, and registers each receiver once, the null fields preventing double registration. The
     * closing updatePlayerUi syncs the controls with the current service reference, which before
     * any connection is the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent serves only for binding here; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev27966.app215569.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);

            // Defer updating title till service connects
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter must list every action AudioServiceReceiver tells apart.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app215569.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Lists the five manager broadcasts PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * then unbinds and unregisters what onStart set up and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio20967_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind and unregister stuff
        // also a bind that has not connected yet, or whose service disconnected
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Prepare to rebind
        trackTitleView = null;
        // Dropping seekBar also ends a running progressUpdater chain, which stops reposting once
        // it finds the field null.
        seekBar = null;

        // Turn off refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // a blink started while paused would go on ticking for the gone screen
        blinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Item ids are the position and groups the action that onContextItemSelected switches on. The
     * info item appears only when the position has an item, the ringtone item also needs a phone
     * radio, and invalid positions get no items at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * what the service plays, returning whether anything changed. doInBackground runs on a worker
     * thread reading owner's fields; onPostExecute runs on the UI thread and redraws the rows only
     * after a change.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20967 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fix up cache
            boolean changed = false;
            // Needs both a playlist and a cache service; otherwise nothing changes and false comes
            // back.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Caching permission and auto-download are read from NetworkUtils once per run.
                boolean allowCaching = (NetworkUtils.isStreamingAllowed());
                boolean allowDownload = (NetworkUtils.isAutoDownloadEnabled());
                if (owner.audioService != null) {
                    boolean currentPlaylistPlaying = owner.playlist.isSameAs(owner.audioService
                            .getPlaylist());
                    // When the service plays another list, AudioItem.empty() is taken as the
                    // current item.
                    AudioItem currentItem = (currentPlaylistPlaying ? owner.audioService
                            .getCurrentItem()
                            : AudioItem
                                    .empty());
                    int count = owner.playlist.size();
                    // The loop tests isCancelled on every round, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String currentFilename = item.uri;
                            boolean itemIsPlaying = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(currentFilename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(currentFilename);
                                // A downloaded flag is cleared when caching is not allowed or the
                                // file is gone.
                                if (cacheItem.downloaded)
                                {
                                    // Not allowed to cache or file missing
                                    if (!(allowCaching
                                            && owner.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(currentFilename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is settled: the flag is
                                    // set when caching is allowed and the file exists, otherwise
                                    // the state drops to NONE.
                                    if (allowCaching
                                            && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // File allows cacheing and exists on disk
                                        owner.audioCacheService.setDownloaded(currentFilename, true);
                                    }
                                    else
                                    {
                                        // File does not allow cacheing or does not exist on disk
                                        owner.audioCacheService.setItemStatus(currentFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED item starts downloading when auto-download is on and it
                                // is downloadable and not live; PLAYING or STREAMING left on an
                                // item other than the one playing from this list becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // If allowed, download this file
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistPlaying || !itemIsPlaying))
                                {
                                    // Item is marked as playing but isn't the current item
                                    owner.audioCacheService.setItemStatus(currentFilename,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item playing from this list gets STREAMING, PLAYING or PAUSED
                            // from the service; in any other service state it is skipped with no
                            // change.
                            if (currentPlaylistPlaying && itemIsPlaying) {
                                // Note the current item state
                                CacheItem.CacheState playingState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                    {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    playingState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Not paused or playing
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(currentFilename, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flag and the DOWNLOADED state
                    // are reconciled, the same way as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String currentFilename = item.uri;
                            if (owner.audioCacheService.isTracked(currentFilename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(currentFilename);
                                if (cacheItem.downloaded)
                                {
                                    if (allowCaching
                                            && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // A valid download needs no change and does not count as
                                        // one.
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(currentFilename, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Items neither flagged nor in the DOWNLOADED state are
                                        // skipped.
                                        continue;
                                    }
                                    if (allowCaching
                                            && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // File allows cacheing and exists on disk
                                        owner.audioCacheService.setDownloaded(currentFilename, true);
                                    }
                                    else
                                    {
                                        // File does not allow cacheing or does not exist on disk
                                        owner.audioCacheService.setItemStatus(currentFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    // No cache service yet
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws.
            if (!isCancelled() && changed.booleanValue()) {
                if (owner.listView != null) {
                    RecyclerView.Adapter adapter = owner.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }
    }

}
