package com.mivorio.dev27966.app215569;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio20971 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One resolver shared by every instance; isParentReachable asks it whether the parent named
     * "material" can be reached from this screen.
     */
    private static MivorioActivity.ParentResolver helper = new MivorioActivity.ParentResolver();
    /**
     * Set by onToolbarSwatchReady when it gets a fill color other than -1, and painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across restarts and compared with the "no track" string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder when the playback connection comes up and set to null in onDestroy.
     * onServiceDisconnected leaves it in place, so code that reaches the service tests it for null
     * rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's connect callback until its disconnect callback or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sync task started on every cache connection; onStop cancels and drops it, so its result is
     * not applied to a stopped screen.
     */
    private CacheSyncTask loadTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and kept so onPrepareDialog can fill
     * its fields and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, applied by onPrepareDialog. Every new fill resets it
     * to 0, and onSaveInstanceState refreshes and saves it only while dialog 2 is showing.
     */
    int trackInfoScrollY;
    /**
     * These six texts are what dialog 2 shows, written by fillTrackInfo and carried through the
     * saved instance state; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind dialog 3. It is saved as a parcelable, so a screen
     * rebuilt mid-fetch knows a fetch was under way, and it is cleared when the fetch ends, fails
     * or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, if any; the progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals it skips the network fetch and shows
     * empty metadata. Being volatile, a write made on another thread is visible to the main
     * thread. It is restored from the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for expanding the list through the playlist manager service;
     * then onStop saves the list and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * While set, the first track is started once both the playlist and the playback service are
     * present; refreshList and the playback connection clear it after acting on it.
     */
    private boolean playFirstOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu is not built yet or has no refresh
     * entry; startRefreshSpin then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spin requested before the refresh action existed; onCreateOptionsMenu starts it once the
     * item is found, and it is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it follows playlistExpandable and is saved
     * across restarts.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is up, cleared by its OK button or by cancel. When restored as true it
     * can make onCreate load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheWatcher;
    /**
     * The seek bar and the three text views are looked up on first use. onStop clears seekBar and
     * trackTitleView so they are found afresh, and refreshPlaybackUi fetches the seek bar on each
     * call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Exactly one of the two buttons is visible at a time, as chosen by updatePlaybackButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved in onCreate while still -1; the share actions fall
     * back to it when a track gives no text.
     */
    int appIdentifier = -1;
    /**
     * Both stay -1 while no sound request is pending. Otherwise they keep the request code (1
     * ringtone, 2 notification sound, 3 alarm) and the list position across the permission dialogs
     * and the system settings screen, and each outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyToolbarTheme. normalColor tints the play controls and the
     * shuffle or repeat icons when that mode is on; activeColor is the theme's secondary text
     * color, used for those icons when the mode is off.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is true, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the matching context menu entries, their handlers and the share action; all
     * start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The next step of the blink: true makes the time visible, false hides it, and each tick flips
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its runnables run on the main thread; fetch results and
     * failures reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;
    /**
     * Track to start, taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is served once, by refreshList or by the playback connection, whichever has both the
     * playlist and the service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service, bound in onStart and by playTrack when serviceBound is
     * false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection the UI is refreshed, the two playlists are reconciled and any pending
        // autoplay is served. The order matters: playTrack reads the adapter and hands
        // this.playlist to the service, so this.playlist must already be the reconciled object.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below tolerate it yielding
            // null.
            Audio20971.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio20971.this.serviceBound = true;
            Audio20971.this.refreshPlaybackUi();
            // A paused track of this list makes the time blink, as the broadcast receiver does on
            // a fresh pause.
            if (Audio20971.this.audioService != null && Audio20971.this.isPlayingCurrentPlaylist()
                    && Audio20971.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio20971.this.startTitleBlink();
            }
            // If the service holds a non-empty list that isSameAs ours, its object replaces ours
            // everywhere, adapter included, so both sides share one current index and order. If it
            // holds none or an empty one, ours is handed over. A different non-empty list stays
            // with the service untouched.
            if (Audio20971.this.playlist != null && Audio20971.this.audioService != null) {
                Playlist servicePlaylist = Audio20971.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio20971.this.playlist.isSameAs(servicePlaylist)) {
                        Audio20971.this.playlist = servicePlaylist;
                        // The same pair of resets follows each hand-over of a playlist in this
                        // class.
                        Audio20971.this.audioService.startPosition = 0;
                        Audio20971.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio20971.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio20971.this.audioService.setPlaylist(Audio20971.this.playlist);
                    Audio20971.this.audioService.startPosition = 0;
                    Audio20971.this.audioService.setAutoResume(false);
                }
                // Autoplay is served here as well as in refreshList because either the list or the
                // service may arrive last. The request is consumed whether or not it plays, and
                // playFirstOnLoad is cleared so track 0 is not started on top of it.
                if (Audio20971.this.autoPlayTrack >= 0) {
                    // A track playing or paused on this list is left as it is.
                    if (Audio20971.this.audioService.isStopped() || (Audio20971.this.audioService.isPaused()
                            && !Audio20971.this.playlist.isSameAs(Audio20971.this.audioService.getPlaylist()))) {
                        Audio20971.this.playTrack(Audio20971.this.autoPlayTrack);
                    }
                    Audio20971.this.autoPlayTrack = -1;
                    Audio20971.this.playFirstOnLoad = false;
                } else if (Audio20971.this.playFirstOnLoad) {
                    Audio20971.this.playTrack(0);
                    Audio20971.this.playFirstOnLoad = false;
                }
            }
            // The icons follow the saved preferences rather than the service's modes.
            Audio20971.this.updateModeIcons();
        }

        // Only the flag drops; audioService keeps its last value, which is why the playback checks
        // test audioService itself.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio20971.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in onStart while cacheBound is false and unbound in
     * onStop.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio20971.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio20971.this.cacheBound = true;
            // One cache file is selected and this screen's own file preloaded before the sync task
            // below reads cache items from the service.
            Audio20971.this.audioCacheService.selectCache("audio_cache.dat");
            Audio20971.this.audioCacheService.preloadCache("Audio20971_cache.dat");
            // With the cache at hand, the rows' cache states are brought in line with the files
            // and the player.
            Audio20971.this.loadTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            Audio20971.this.loadTask.activity = Audio20971.this;
            // No parameters are passed; the task works only from the activity's fields.
            Audio20971.this.loadTask.execute();
        }

        // Clearing the flag lets the next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio20971.this.cacheBound = false;
            Audio20971.this.cacheWatcher = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The blink changes nothing until the time view has been looked up.
            if (Audio20971.this.currentTimeView != null) {
                if (Audio20971.this.blinkOn) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the text keeps its space in
                    // the layout while hidden.
                    Audio20971.this.currentTimeView.setVisibility(0);
                } else {
                    Audio20971.this.currentTimeView.setVisibility(4);
                }
                Audio20971.this.blinkOn = !Audio20971.this.blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position and reposts itself every second
     * while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both checks matter after onStop, which nulls seekBar: a tick still queued then does
            // nothing and does not repost, which ends the loop.
            if (Audio20971.this.audioService != null && Audio20971.this.seekBar != null) {
                int pos = Audio20971.this.audioService.getPosition();
                // A position of -1 means the service has none; the bar is still given -1, which
                // ProgressBar clamps to its minimum, and the text shows 0:00.
                if (pos != -1) {
                    Audio20971.this.seekBar.setProgress(pos);
                    Audio20971.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio20971.this.seekBar.setProgress(pos);
                    Audio20971.this.setCurrentTimeText("0:00");
                }
                // Once playback pauses or stops the loop ends, and refreshPlaybackUi starts it
                // again.
                if (Audio20971.this.audioService.isPlaying()) {
                    Audio20971.this.seekBar.postDelayed(Audio20971.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one track. With a title, any album, artist and year follow in
     * parentheses: "Song" with album "A", artist "B" and year "1999" gives "Song (A, B, 1999)",
     * with only the year "Song (1999)", with artist and year "Song (B, 1999)". The uri is appended
     * after a space when shouldShareUri is true.
     */
    private String describeItem(AudioItem item) {
        String txt = "";
        if (item != null) {
            txt = item.title;
            if (txt != null && txt.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // When album, artist and year are all null or empty, no parentheses are added at
                // all.
                if (haveAlbum || haveArtist || haveYear) {
                    boolean hadData = false;
                    String txt2 = txt + " (";
                    if (haveAlbum) {
                        String txt3 = txt2 + album;
                        if (haveArtist) {
                            txt2 = txt3 + ", " + artist;
                        } else {
                            txt2 = txt3;
                        }
                        hadData = true;
                    } else if (haveArtist) {
                        txt2 = txt2 + artist;
                        hadData = true;
                    }
                    if (haveYear) {
                        // hadData puts a comma before the year only when an album or artist
                        // precedes it.
                        if (hadData) {
                            txt2 = txt2 + ", ";
                        }
                        txt2 = txt2 + year;
                    }
                    txt = txt2 + ")";
                }
                if (item.shouldShareUri()) {
                    if (txt.length() > 0) {
                        txt = txt + " ";
                    }
                    txt = txt + item.uri;
                }
            } else {
                // A track without a title is described by its uri alone, whether or not
                // shouldShareUri is true.
                txt = "";
                if (item.uri != null && item.uri.length() > 0) {
                    txt = item.uri;
                }
            }
        }
        // The result is wrapped in the "listening to" string; empty text, or a null item, stays
        // empty so the caller can fall back.
        return txt.length() > 0 ? getString(R.string.listening_to, new Object[]{txt}) : txt;
    }

    /**
     * Sets a sound once storage write access is granted. The code and position are stored first
     * because the rationale dialog and onRequestPermissionsResult read them back; request codes 1,
     * 2 and 3 become sound types 1, 2 and 4, the values soundTypeName accepts.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case 1:
                    setSound(position, 1);
                    break;
                case 2:
                    setSound(position, 2);
                    break;
                case 3:
                    setSound(position, 4);
                    break;
            }
            // Done at once, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -1:
                            ActivityCompat.requestPermissions(Audio20971.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio20971.this.pendingRequestCode);
                            return;
                        case -2:
                            Audio20971.this.pendingRequestCode = -1;
                            Audio20971.this.pendingTrackIndex = -1;
                            return;
                        default:
                            Audio20971.this.pendingRequestCode = -1;
                            Audio20971.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio20971.this.pendingRequestCode = -1;
                    Audio20971.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // The request code equals the code given here, so onRequestPermissionsResult can map
            // it back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, accepting it
     * only if younger than maxMillis. The answer comes as a PLAYLIST_LOADED broadcast, which
     * adopts the list, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
     * resources.
     */
    private void loadPlaylist(long maxMillis) {
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.action.LOAD", (Uri) null, this, Audio20971_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20971_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(intent);
    }

    /**
     * Fills the fields dialog 2 shows. With real stream metadata the title gains the current song
     * after a blank line, so "Radio" and song "Tune" give "Radio", an empty line, then "Tune", and
     * the status text lists online state, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are blanked so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String statusInfo;
        // empty() is compared with !=, so this is an identity test against that returned object.
        if (info != null && info != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            // A nonzero status selects the online text.
            statusInfo = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(eol)
                    .append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(eol)
                    .append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
        } else {
            this.trackInfoTitle = item.title;
            statusInfo = "";
        }
        this.trackInfoShoutcast = statusInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows dialog 2 for the item. The pending state is cleared at once, while the dialog work is
     * posted to the main thread, where the progress dialog is removed before the info is filled
     * and dialog 2 is shown from its top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio20971.this.removeDialog(3);
                    Audio20971.this.fillTrackInfo(item, info);
                    Audio20971.this.trackInfoScrollY = 0;
                    Audio20971.this.showingTrackInfo = true;
                    Audio20971.this.showDialog(2);
                    Audio20971.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: no task runs and no item waits for its info.
     */
    void clearTrackInfoState() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * The fields are filled: the dialog shows them from its top.
     */
    void updateTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built anew on its next show, so nothing of the last track's view, such as its
     * scroll, stays.
     */
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in activeColor, SHUFFLE keeps the current drawable in
     * normalColor, and any other mode gets the shuffle drawable in activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, then updates the
     * icon, saves the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is shuffled separately unless hasSameOrder reports that it matches
        // the order just given to ours.
        Playlist savedList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (savedList != null) {
            savedList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (this.playlist != null && savedList.hasSameOrder(this.playlist)) {
                    doShuffle = false;
                }
                if (doShuffle) {
                    savedList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        // commit writes synchronously; the stored value is the enum name, which
        // getSavedShuffleMode turns back with valueOf.
        SharedPreferences.Editor edit = getPrefs() != null ? getPrefs().edit() : null;
        if (edit != null) {
            edit.putString("PLAYLIST_MODE", shuffle.name());
            edit.commit();
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the repeat drawable in activeColor, ONE_TRACK the repeat-one drawable in
     * normalColor, ALL_TRACKS the repeat drawable in normalColor, and anything else the repeat
     * drawable in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, then to this screen's list, the icon and the saved preference;
     * the toast is optional, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences.Editor edit = getPrefs() != null ? getPrefs().edit() : null;
        if (edit != null) {
            edit.putString("REPEAT_MODE", repeat.name());
            edit.commit();
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers a back press or a touch outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(R.string.button_ok, okListener).setNegativeButton(R.string.button_cancel, okListener).setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pause appears only when playing and the service's list is this screen's; in every other case
     * Play appears, so exactly one of them is visible. 8 is View.GONE and 0 is View.VISIBLE.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False without the cache service or a file name; otherwise it asks the service for the file's
     * path and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url or one equal to lastBadHtml; while lastBadHtml is null, any non-null
     * url counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Asks for the system write-settings permission before a sound can be set. OK opens the system
     * screen for this package with request code 50, and onActivityResult retries
     * setSoundWithPermission from the stored code and position; any other answer clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app215569"));
                        Audio20971.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        Audio20971.this.pendingRequestCode = -1;
                        Audio20971.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Audio20971.this.pendingRequestCode = -1;
                        Audio20971.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio20971.this.pendingRequestCode = -1;
                Audio20971.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the loaded playlist in step with the one the service is playing
    private void syncWithServicePlaylist(Playlist list) {
        // Nothing happens without the service or a list. When the service holds no list, the given
        // one is simply handed over.
        if (this.audioService != null && list != null) {
            Playlist savedList = this.audioService.getPlaylist();
            if (savedList != null) {
                Playlist.checkConsistency();
                // The test is against this.playlist, which each caller passes as list. When
                // isIdentical reports a match, no index is carried over and only the player state
                // is copied.
                if (!savedList.isIdentical((Object) this.playlist)) {
                    // A different playlist in the service is left alone, and the given list is not
                    // handed over.
                    if (!savedList.isSameAs(list)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the one the
                    // service is playing. Otherwise that item is looked up in the given list,
                    // first as an item, then by uri: if the service sits at -1 but plays uri "u"
                    // found at position 5, position 5 becomes current.
                    int index = savedList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(savedList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the list's own current index in
                    // place.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The list takes the service's state, which savePlaylistState later records.
                list.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(list);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The Toast is created lazily with empty text and duration 0, Toast.LENGTH_SHORT; afterwards
     * only its text changes.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(toastMsg);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the two control colors and paints the play bar. A baseColor of -1 means none was
     * given, so normalColor comes from the toolbar theme's primary text color, unchanged if the
     * theme attribute is missing. activeColor is the theme's secondary text color derived from
     * normalColor, or equals normalColor without a theme.
     */
    private void applyToolbarTheme(int baseColor) {
        if (baseColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        } else {
            this.normalColor = baseColor;
        }
        this.activeColor = this.normalColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), this.normalColor);
        }
        // Play, pause, previous, next, the title and both times take normalColor; the two mode
        // icons take activeColor here until updateModeIcons recolors them by mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.normalColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.normalColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.normalColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService. The checks run in order: external storage must be
     * mounted ("mounted" is Environment.MEDIA_MOUNTED), a playlist must exist, the position must
     * hold an item, live streams are refused, and a ringtone (type 1) needs telephony. Each
     * refusal shows a long toast (duration 1).
     */
    private void setSound(int position, int which) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(which)), 1).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(which)), 1).show();
                } else if (!hasTelephony() && which == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else {
                    // The service gets the item, the playlist folder and the type; its outcome
                    // comes back through the broadcasts SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
    }

    /**
     * Like setCurrentTimeText, it looks the view up only while the cached one is null.
     */
    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Plays the track at index. The list's current index is set first, then the item is read from
     * the adapter, so nothing starts before refreshList has set an adapter, or without a service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // The service gets this screen's list on every call, so a track chosen here replaces
            // whatever list it was playing.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the service's
            // now-playing text as the title.
            this.trackTitleView = null;
            // Without a live connection the play intent is also bound, and onServiceConnected
            // refreshes the UI on arrival; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, 1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are named; any other value throws IllegalArgumentException, so callers may
     * pass only those.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is recorded before the view lookup, so saved state and comparisons hold even with
     * no view.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it to the playlist file afterwards. A descriptor with the list's name, automatic
     * expansion, the saved modes and this class's name as id is published as the manager's current
     * playlist first. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio20971_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio20971/playlist_215569_27966_20971";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio20971_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20971_track_files);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20971_track_titles);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20971_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20971_track_types);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20971_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows this.playlist in the list and serves a pending autoplay. The first call creates the
     * adapter, with this screen as click and context menu listener; later calls swap its playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio20971));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position saved by savePlaylistState is restored, defaulting to row 0.
        SharedPreferences savedState = getPreferences(0);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // With a service, a launch-requested track plays only if the service is stopped, or paused
        // on another list, and the request is then consumed. Otherwise playFirstOnLoad starts
        // track 0 under the same condition. Without a service both requests wait for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no request the method ends here, leaving playFirstOnLoad as it is.
                if (!this.playFirstOnLoad) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list scroll and track state
     * go instead to the activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app215569.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The fallback chain (this
     * list, then the service, then OFF) runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Works as getSavedRepeatMode does, for the shuffle mode with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible and the method gives -1,
     * with the list's player state and current index; refreshList scrolls back to listIndex.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences savedState = getPreferences(0);
            SharedPreferences.Editor edit = savedState != null ? savedState.edit() : null;
            if (edit != null) {
                edit.putInt("listIndex", index);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * The gate for most playback UI: true only when the service exists and reports its list
     * isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings permission to grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view to show progress; before the menu exists, the request is
     * stored for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Zeroes the bar and shows 0:00, looking the bar up if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view if it exists and drops any deferred spin request.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service. While the service plays this screen's list
     * the bar is enabled, and once the track is prepared its maximum, position, both times and
     * possibly the title come from the service, with the progress loop started if playing.
     * Otherwise everything resets to a disabled bar, 0:00 times and the "no track" title.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // it still reads "no track", so other text such as an error message stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    String timeStr;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int dur = this.audioService.getDuration();
                    String timeStr2 = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(timeStr2);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set anew on each call. A user drag seeks the service only while
                // it plays this list, though the time text follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio20971.this.audioService != null) {
                            if (Audio20971.this.isPlayingCurrentPlaylist()) {
                                Audio20971.this.audioService.seekTo(progress);
                            }
                            String timeStr3 = TimeFormatter.format(progress);
                            Audio20971.this.setCurrentTimeText(timeStr3);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlaybackButtons(this.audioService.isPlaying());
                return;
            }
            // Not this screen's list: the controls reset, the blink stops and the rows are
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlaybackButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter a = this.recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist and then asks the manager to save
     * it to this screen's playlist file.
     */
    private void savePlaylistToService() {
        Intent serviceIntent = new Intent("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.action.SAVE", (Uri) null, this, Audio20971_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20971_playlist.json");
        Audio20971_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stopping also makes the time visible, so it does not stay hidden if a blink tick left it
     * off; with no time view yet, nothing happens.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Row taps arrive here; a negative index is ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. The info entry needs an item, the ringtone
     * entry also needs telephony, and an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing settings is now allowed
     * and a sound request is pending, it goes on to the storage permission step; if not, the
     * request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this screen's list to the service and starts it at the list's current
                // index, 0 with no list, with player type 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    i.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                    startService(i);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and Next go through the service when it plays this list. Otherwise they
                // only move this list's current index and redraw the rows, without playing; with
                // no list a long toast says so.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter a2 = this.recyclerView.getAdapter();
                    if (a2 != null) {
                        a2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle icon toggles between the two modes, judged by the saved preference
                // rather than by the list.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu entries, choosing the action by group id. Each listed group returns true
     * even when its conditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // The menu item id holds the list position, as set by onCreateTrackContextMenu. An id of -1 is
        // not a track entry and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound entries need the write-settings permission first, then storage access, so
            // setSoundWithPermission runs only once the first is held.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Sharing uses describeItem, falling back to "listening to" with the app name when
                // that gives empty text.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String txt = describeItem(audioItem);
                            if (txt.length() == 0) {
                                txt = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appIdentifier)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", txt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Only records the item and shows dialog 3; its onPrepareDialog starts the fetch.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it when done. The play request is a PendingIntent to
            // the playback service carrying position, player type, playlist id, manager prefix,
            // title and a second PendingIntent that reloads this screen's playlist. Each
            // PendingIntent gets its own request code from IdGenerator.next(), since
            // PendingIntents whose intents differ only in extras would otherwise match.
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist cachedList = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev27966.app215569.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                        if (cachedList != null) {
                            playIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_ID", cachedList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_MANAGER_PREFIX", Audio20971_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev27966.app215569.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio20971_PlaylistManager.createLoadIntent(this, "Audio20971_playlist.json");
                        playIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with autoplay starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(item2.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Downloads without playing, directly or through a DOWNLOAD intent with autoplay
            // false.
            case 12:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(position);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item3.uri);
                        } else {
                            Intent intent3 = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", item3.uri);
                            intent3.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY", false);
                            startService(intent3);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item4 = this.playlist.getItem(position);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in a list the service is playing;
            // otherwise nothing happens.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent intent4 = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    startService(intent4);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent intent5 = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    startService(intent5);
                }
                break;
            // Restarts a row from the beginning. For the current row of a list the service is
            // playing, playback seeks to 0 and the cached position is cleared; for any other row
            // only the cached position is cleared, which needs the cache service. Rows are redrawn
            // when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(position);
                    if (item5 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item5.uri);
                        } else {
                            Intent intent6 = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent6.putExtra("com.mivorio.dev27966.app215569.extra.FROM_URI", item5.uri);
                            startService(intent6);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20971_activity_title);
        // The controls are inflated into the stub; -1 is View.NO_ID, so the inflated layout keeps
        // its own root id.
        ViewStub tmp = (ViewStub) findViewById(R.id.music_controls);
        if (tmp != null) {
            tmp.setLayoutResource(R.layout.music_controls);
            tmp.setInflatedId(-1);
            View musicInflater = tmp.inflate();
            if (musicInflater == null) {
                tmp.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton btnTrackPrev = (ImageButton) findViewById(R.id.prev);
        if (btnTrackPrev != null) {
            btnTrackPrev.setOnClickListener(this);
        }
        ImageButton btnTrackNext = (ImageButton) findViewById(R.id.next);
        if (btnTrackNext != null) {
            btnTrackNext.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));
        if (this.appIdentifier == -1) {
            this.appIdentifier = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog texts, title, refresh flags and expandability. A saved pendingItem
        // means a fetch was under way, which is noted in gettingTrackInfo.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A track to autoplay may come with the launch intent.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // Skipped while the manager is already loading, since its broadcast will deliver the list.
        if (!Audio20971_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio20971_track_types, R.array.Audio20971_track_files);
            // An expandable list is loaded from its saved file if at most a day old (86400000 ms),
            // or with a maximum age of 0 when the track info dialog was showing or being fetched;
            // the broadcast answer fills the list.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built straight from the resource arrays with the saved modes and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio20971/playlist_215569_27966_20971";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio20971_track_files, R.array.Audio20971_track_titles, R.array.Audio20971_track_descriptions, R.array.Audio20971_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works out expandability itself, while a
            // restored one already has it from the saved state; the spinner resumes if expansion
            // is under way.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio20971_track_types, R.array.Audio20971_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio20971_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastDisplayRotation = display.getRotation();
        }
        // -1 lets the toolbar theme pick the colors until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch, clears the pending state
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(this);
                builder2.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        Audio20971.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        Audio20971.this.showingTrackInfo = false;
                    }
                });
                return builder2.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        if (Audio20971.this.pendingTask != null) {
                            Audio20971.this.pendingTask.cancel(true);
                            Audio20971.this.pendingTask = null;
                            Audio20971.this.pendingItem = null;
                            Audio20971.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is shown in the bar always (2 is SHOW_AS_ACTION_ALWAYS) or removed when
     * disabled. The refresh item is kept only when refreshNeeded, and a spin requested earlier
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(2);
                if (shareOption != null) {
                    shareOption.setShowAsAction(2);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and the service reference dropped before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // a blink started while paused would go on ticking for the gone screen
        this.titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList restores it when
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat entries need a list; without one they are passed on to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service when a track is prepared: its now-playing text
                // unless empty or "no track", plus the uri when shouldShareUri allows. Without a
                // prepared track the list's current item is described. Empty text falls back to
                // the app name.
                String txt = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem cachedItem = this.audioService.getCurrentItem();
                    if (cachedItem != null && cachedItem.shouldShareUri()) {
                        if (txt.length() > 0) {
                            txt = txt + " ";
                        }
                        txt = txt + cachedItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    txt = describeItem(this.playlist.getCurrentItem());
                }
                if (txt.length() == 0) {
                    txt = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appIdentifier)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", txt);
                startActivity(shareIntent);
                break;
            // The shuffle entries apply the mode and then still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainedInstance = false;
    }

    /**
     * Fills dialog 2, or starts the fetch behind dialog 3, each time one is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section hides its heading, line and text (8, View.GONE) when its text is null or
        // empty, and shows them with the text otherwise; an empty title shows the "track has no
        // title" string.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                View sourceHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View sourceLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sourceText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (sourceHeading != null) {
                        sourceHeading.setVisibility(8);
                    }
                    if (sourceLine != null) {
                        sourceLine.setVisibility(8);
                    }
                    if (sourceText != null) {
                        sourceText.setVisibility(8);
                    }
                } else {
                    if (sourceHeading != null) {
                        sourceHeading.setVisibility(0);
                    }
                    if (sourceLine != null) {
                        sourceLine.setVisibility(0);
                    }
                    if (sourceText != null) {
                        sourceText.setText(this.trackInfoShoutcast);
                        sourceText.setVisibility(0);
                    }
                }
                View marketHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View marketLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView marketText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (marketHeading != null) {
                        marketHeading.setVisibility(8);
                    }
                    if (marketLine != null) {
                        marketLine.setVisibility(8);
                    }
                    if (marketText != null) {
                        marketText.setVisibility(8);
                    }
                    // With no description the method ends here, skipping the scroll restore.
                    return;
                }
                if (marketHeading != null) {
                    marketHeading.setVisibility(0);
                }
                if (marketLine != null) {
                    marketLine.setVisibility(0);
                }
                if (marketText != null) {
                    marketText.setText(this.trackInfoDescription);
                    marketText.setVisibility(0);
                    // The scroll is posted so it runs after the dialog has laid out its text.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio20971.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog is filled with empty metadata straight away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio20971_TrackInfoResultListener(this, item));
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener taskCallback = new Audio20971_TrackInfoCallback(this, item);
                // Asset tracks are parsed from the app's assets; on an IOException the pending
                // state is cleared and a runnable carrying the item is posted.
                if (item.isAsset()) {
                    AssetInfoTask parseTask = new AssetInfoTask(taskCallback);
                    this.pendingTask = parseTask;
                    try {
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset tracks live under the playlist folder. For example, folder "f" and
                        // uri "a.mp3" open "f/a.mp3". A null or empty folder, or no playlist yet
                        // while a restarted screen's list loads, opens the uri as given.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        parseTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio20971_TrackInfoReadyRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other tracks are fetched from their uri in the background.
                RemoteInfoTask rt = new RemoteInfoTask(taskCallback);
                this.pendingTask = rt;
                rt.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. Removing the progress dialog, with a
            // toast that the info could not be got, is posted so that it runs after the dialog has
            // finished being prepared.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio20971_TrackInfoFailureRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes; repeat falls back to
     * the off entry for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem shuffleItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode2 = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode2) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer. An empty result array, which an interrupted request
     * gives, counts as a refusal; a grant is 0, PERMISSION_GRANTED. The pending request is cleared
     * for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, the manager's stored status decides: EXPANDED expands again, SAVED
     * reloads the file if under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio20971_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being handed to a successor instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state for onCreate. The scroll offset is read from the view and saved
     * only while dialog 2 is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent and player type 0 unless it is bound or a
     * bind is pending, binds the cache service unless bound, and registers the three receivers
     * with LocalBroadcastManager, so only broadcasts from this app reach them. The null checks
     * keep each receiver registered once, and the last step redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent i = new Intent("com.mivorio.dev27966.app215569.audio.action.START", (Uri) null, this, AudioService.class);
            i.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
            bindService(i, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev27966.app215569.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved first unless the manager is already saving or
     * expanding. The sync task is cancelled, both services unbound, the receivers unregistered,
     * and the cached title view and seek bar dropped, so the progress loop ends at its next tick.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio20971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        // also a bind that has not connected yet, or whose service disconnected
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A fill color of -1 leaves the controls bar's background alone; the text color goes to
     * applyToolbarTheme, where -1 means to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarFillColor, int textColor) {
        if (toolbarFillColor != -1) {
            this.toolbarColor = toolbarFillColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app215569.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists delivered by the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list only if it
                // holds none or one that isSameAs the old list, so a different list it is playing
                // is kept.
                boolean updateService = Audio20971.this.audioService != null
                        && (Audio20971.this.audioService.getPlaylist() == null || Audio20971.this.audioService.getPlaylist().isSameAs(Audio20971.this.playlist));
                // The saved modes override whatever the loaded file carried.
                Playlist.RepeatMode savedRepeat = Audio20971.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = Audio20971.this.getSavedShuffleMode();
                Playlist tempPlaylist = Audio20971_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio20971.this.playlist = tempPlaylist;
                    Audio20971.this.playlist.repeatMode = savedRepeat;
                    Audio20971.this.playlist.shuffleMode = savedShuffle;
                    // The list is reconciled with the service, shown, given its icons, then saved
                    // back to the file.
                    Audio20971.this.syncWithServicePlaylist(Audio20971.this.playlist);
                    Audio20971.this.refreshList();
                    Audio20971.this.updateModeIcons();
                    Audio20971.this.savePlaylistToService();
                    if (updateService) {
                        Audio20971.this.audioService.setPlaylist(Audio20971.this.playlist);
                        Audio20971.this.audioService.startPosition = 0;
                    }
                    // Controls are redrawn, and a paused track of the adopted list blinks, as on
                    // connection.
                    Audio20971.this.refreshPlaybackUi();
                    if (Audio20971.this.audioService != null && Audio20971.this.isPlayingCurrentPlaylist()
                            && Audio20971.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio20971.this.startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from resources instead.
                Audio20971.this.expandPlaylist();
            } else if ("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as a load, without the save, since the expand request already asked for
                // saving after expanding. The spinner stops even when no list arrived.
                boolean updateService2 = Audio20971.this.audioService != null
                        && (Audio20971.this.audioService.getPlaylist() == null || Audio20971.this.audioService.getPlaylist().isSameAs(Audio20971.this.playlist));
                Playlist.RepeatMode savedRepeat2 = Audio20971.this.getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle2 = Audio20971.this.getSavedShuffleMode();
                Playlist tempPlaylist2 = Audio20971_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist2 != null) {
                    Audio20971.this.playlist = tempPlaylist2;
                    Audio20971.this.playlist.repeatMode = savedRepeat2;
                    Audio20971.this.playlist.shuffleMode = savedShuffle2;
                    Audio20971.this.syncWithServicePlaylist(Audio20971.this.playlist);
                    Audio20971.this.refreshList();
                    Audio20971.this.updateModeIcons();
                    if (updateService2) {
                        Audio20971.this.audioService.setPlaylist(Audio20971.this.playlist);
                        Audio20971.this.audioService.startPosition = 0;
                    }
                }
                Audio20971.this.stopRefreshSpin();
            } else if ("com.mivorio.dev27966.app215569.Audio20971.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion acts, by stopping the spinner; failed loads and saves
                // change nothing here.
                String statusStr = intent.getStringExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio20971.this.stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts, but only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio20971.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with progress at zero;
                // Stopped resets progress, shows Play and blanks a title other than "no track";
                // Playing redraws everything, which restarts the progress loop; Paused shows Play
                // and blinks the time. The rows are redrawn after each state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio20971.this.audioService != null) {
                            Audio20971.this.setTrackTitle(Audio20971.this.audioService.getNowPlayingText());
                        }
                        Audio20971.this.updatePlaybackButtons(true);
                        Audio20971.this.stopTitleBlink();
                        if (Audio20971.this.seekBar != null) {
                            Audio20971.this.seekBar.setProgress(0);
                        }
                        Audio20971.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio20971.this.resetProgress();
                        Audio20971.this.updatePlaybackButtons(false);
                        Audio20971.this.stopTitleBlink();
                        if (Audio20971.this.statusText != null && !Audio20971.this.statusText.equals(Audio20971.this.getString(R.string.no_track))) {
                            Audio20971.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio20971.this.refreshPlaybackUi();
                        Audio20971.this.updatePlaybackButtons(true);
                        Audio20971.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio20971.this.updatePlaybackButtons(false);
                        Audio20971.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio20971.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and time; with no seek bar, as after onStop, they
                // are ignored.
                if (Audio20971.this.seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev27966.app215569.extra.SEEK_POSITION", 0);
                    Audio20971.this.seekBar.setProgress(newPos);
                    String timeStr = TimeFormatter.format(newPos);
                    Audio20971.this.setCurrentTimeText(timeStr);
                }
            } else if ("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While the service is stopped and the title reads
                // anything other than "no track", new text gives an empty title instead.
                if (text == null || text.length() == 0) {
                    text = Audio20971.this.getString(R.string.no_track);
                } else if (Audio20971.this.audioService != null && Audio20971.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio20971.this.statusText != null
                        && !Audio20971.this.statusText.equals(Audio20971.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio20971.this.setTrackTitle(text);
            } else if ("com.mivorio.dev27966.app215569.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio20971.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cached download states in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read of the playlist and services goes
         * through it.
         */
        Audio20971 activity;

        /**
         * Runs on a background thread and returns whether any cache state changed. For each
         * tracked row, a downloaded flag whose file is missing, or set while streaming is not
         * allowed, is cleared; a DOWNLOADED state with the flag off either sets the flag or,
         * lacking file or connection, becomes NONE. The loop stops between rows once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean listChanged = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isConnected = NetworkUtils.isStreamingAllowed();
                boolean autoDownloadOn = NetworkUtils.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is compared instead;
                    // isCurrentItem only counts together with playingCurrentList.
                    AudioItem currentItem = playingCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(isConnected && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading. Rows marked PLAYING or STREAMING that are not the
                                // service's current track of this list become STOPPED.
                                if (autoDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current track of this list takes STREAMING, PLAYING or PAUSED
                            // from the service; a stopped one is left as it is and does not count
                            // as a change.
                            if (playingCurrentList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the download flag checks run; consistent rows are
                    // skipped by continue, so they do not count as changes.
                    int numItems2 = this.activity.playlist.size();
                    for (int i2 = 0; i2 < numItems2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String uri2 = item2.uri;
                            if (this.activity.audioCacheService.isTracked(uri2)) {
                                CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(uri2);
                                if (cacheItem2.downloaded) {
                                    if (isConnected && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isConnected && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri2, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only if the task was not cancelled, something changed, and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cachedItemsChanged = (Boolean) result;
            if (!isCancelled() && cachedItemsChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
