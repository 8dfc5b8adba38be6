/*
 * Shows a fixed playlist built from the Audio20968 resource arrays and plays it through a bound
 * AudioService, while an AudioCacheService tracks downloaded copies. The list comes straight from
 * the arrays in onCreate or, when expandable, from Audio20968_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver turns into the playlist field and hands to the service. The
 * playlist, audioService and cacheService fields are shared by every control, menu and receiver,
 * and each may be null, so most paths check them first. onStart binds both services and registers
 * the receivers; onStop saves the list, unbinds and unregisters them.
 */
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as its own click listener for the transport buttons and as PlaylistAdapter's row-click
 * and row context-menu listener, so all of these callbacks land in this instance and share its
 * fields. Context menu actions are encoded with the group id as the action and the item id as the
 * row position.
 */
public class Audio20968 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths pass it to
     * AppInfo.getAppName when no track text can be built.
     */
    int appId = -1;
    /**
     * Static, so one resolver serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentResolver parentChecker =
            new MivorioActivity.ParentResolver();
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy. While it is null,
     * each transport action, mode change and auto-play step below is skipped or falls back to the
     * local playlist.
     */
    private AudioService audioService;
    /**
     * Flipped on each blink tick after being applied, so the time view alternates between shown
     * and hidden. stopBlinking forces the view visible again without resetting this flag.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTime. A tick that comes before the first
            // time update finds nothing to toggle and leaves the flag unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True from the cache connection's onServiceConnected until it disconnects or onStop runs;
     * onStart binds the cache service again only while this is false.
     */
    private boolean cacheServiceBound;

    /**
     * Each receiver field doubles as a registration flag. onStart registers and assigns a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * no receiver is registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set to true when the framework asks for a non-configuration instance, and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Assigned in onCreate. refreshPlaylistView creates the adapter on its first call and swaps a
     * new list into it on each later call.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry exists only while needRefreshAction is true. When progress must be
     * shown before the menu is built, startRefreshProgress sets refreshProgressPending instead,
     * and onCreateOptionsMenu starts the progress once the item is found. The flag also survives a
     * restart through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private SeekBar seekBar;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It copies playlistExpandable
     * whenever onCreate works that value out, and is restored from the saved state otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays. True sends the list
     * through the manager: load, expand, save on stop and reload on restart. False has onCreate
     * build the list directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Row to start playing, taken from the launching intent's AutoPlayTrack extra, or -1 for none.
     * Playing it needs both the list and the service, so whichever of onServiceConnected and
     * refreshPlaylistView sees both first consumes it and resets it to -1. autoPlayPending asks
     * for row 0 the same way and is cleared by onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Rotation of the default display at the time onCreate ran.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcast;
    /**
     * Created together with the activity, so posted work runs on the main thread. The track info
     * code posts through it to touch dialogs from lookup results.
     */
    private final Handler handler = new Handler();
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can carry it across a restart. Several paths compare it with
     * R.string.no_track to tell whether a real title is on screen.
     */
    private String statusText;

    /**
     * Builds the share text. The title is followed by "(artist, album, year)" for the parts
     * present, so title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". A
     * shareable item's uri follows after a space. Without a title, the uri alone is used, with no
     * details. The result is wrapped in R.string.listening_to, or is "" with neither, so the
     * caller can fall back.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result == null || result.length() <= 0) {
                result = item.uri;
                if (result == null || result.length() <= 0) {
                    result = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, and commas go only
                // between present parts. Artist empty, album "Live" and year "1999" give "Intro
                // (Live, 1999)"; the year alone gives "Intro (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Reads the stored repeat mode from the app preference file, defaulting to OFF when nothing
     * was written. The playlist and service fallbacks below are used only when the preference
     * object itself is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String key = "REPEAT_MODE";
            Playlist.RepeatMode defaultValue = Playlist.RepeatMode.OFF;
            String value = sharedPreferences.getString(key, defaultValue.name());
            // valueOf throws IllegalArgumentException for any string that is not a RepeatMode
            // constant name. The stored value therefore has to come from setRepeatMode, which
            // writes name().
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, but for the shuffle mode, under key PLAYLIST_MODE with
     * default SEQUENTIAL. setShuffleMode writes the name() that valueOf reads back here, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String key = "PLAYLIST_MODE"; // NON-NLS
            Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            String value = sharedPreferences.getString(key, defaultValue.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The list the screen shows. It is null while a manager load or expand is still running, and
     * onCreate or PlaylistManagerReceiver replaces it whole. The service may hold the same list as
     * a different instance, which is why comparisons go through isSameAs.
     */
    private Playlist playlist;
    /**
     * True only when the service is bound and its playlist isSameAs this screen's list. It gates
     * the service broadcasts, the seek bar, the play and pause buttons and prev and next, so these
     * controls reflect only playback of this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null) {
            return false;
        }
        return playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false. The result hides the ringtone context entry and makes setAsRingtone refuse the
     * ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            return true;
        }
        return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener scanTask;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance. The value obtained here is
            // checked for null before the playlist steps below use it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The playback UI is refreshed before the playlist hand-over, so the seek bar and
            // buttons first show the service's current state.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Hand-over rules: a service with no list, or an empty one, receives this screen's
            // list. A service on the same list keeps its own instance, which this screen then
            // adopts and shows, so the current index and player state stay those of the playing
            // list. A service on a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(current)) {
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // A track playing or paused on this list is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicator icons are redrawn from the stored modes on every connection, whether
            // or not a list was handed over.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before an action runs.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Tells the MediaPlayer to start playing back the current track.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            // The row becomes current on the local list first, so the list handed to the service
            // below already points at it. If no item is found, the index has still moved but
            // nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // startService delivers the play command with the row index, and also keeps the
            // service running on its own beyond the binding.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // Without a binding yet, serviceBinding is set before bindService, so onStart does not
            // bind a second time while this connection is pending. refreshPlaybackUi then runs
            // from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. Keep the name and
     * id equal to those onCreate uses for the directly built list.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20968_PlaylistManager.class);
        // The list built here carries no tracks, only the name, modes and id. The resource array
        // ids travel to the manager as intent extras instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio20968/playlist_215569_27966_20968"; // NON-NLS
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Playlist list = builder.build();
        // The list reaches the manager through this static setter, not through the intent.
        Audio20968_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20968_track_files);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20968_track_titles);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20968_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20968_track_types);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME",
                "Audio20968_playlist.json");
        // The manager is asked to save the result to Audio20968_playlist.json after expanding it.
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until the manager reports PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status, or until onStop stops it.
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist. onCreate passes 86400000 or 0; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.LOAD", null,
                this, Audio20968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20968_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards. It then
     * restores the scroll position and, once both the list and the service exist, acts on a
     * pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            Context context = this;
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.TrackContextMenuListener contextMenuListener = this;
            int rowLayoutId = R.layout.audio_list_row_audio20968;
            recyclerView.setAdapter(new PlaylistAdapter(context, itemClickListener, contextMenuListener,
                    playlist, rowLayoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The row index comes from the activity's own preference file, written by
        // savePlaybackState, not from the app file that holds the modes. It is 0 when nothing was
        // saved.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisiblePosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The track plays only when the service is stopped, or paused on another playlist.
                // Otherwise the requested track is discarded unplayed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameAsCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played, so a launch extra is acted on
                // at most once here.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameAsCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so there is no pending flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file holding REPEAT_MODE and PLAYLIST_MODE. Any context that opens this
     * name reads the same values, unlike getPreferences, which is per activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev27966.app215569.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in the
     * activity preferences. When no row is fully visible, findFirstCompletelyVisibleItemPosition
     * returns -1, which is stored as 0. Nothing is saved without a layout manager, and commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The manager receives the list through the static setter and writes it to
     * Audio20968_playlist.json. Its PLAYLIST_SAVED answer changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.action.SAVE", null,
                this, Audio20968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app215569.PlaylistManager.extra.FILENAME", "Audio20968_playlist.json");
        Audio20968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the new playlist to the track the service is on and hands it to the service.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.checkConsistency();
                // Callers assign the field before calling, so `playlist` and `list` are the same
                // object here. Index mapping runs only when isIdentical reports that the
                // service still holds another instance.
                if (!old.isIdentical(playlist)) {
                    if (!old.isSameAs(list)) {
                        // A list that is not the same as the service's is not handed over at all,
                        // so a service playing another list keeps that list.
                        return;
                    }
                    // The service list's index is trusted only while it still points at the item
                    // the service plays. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. If it now sits at row 5, row 5
                    // becomes current; if it is absent, index -1 fails isValidIndex and the list
                    // keeps its own index.
                    int index = old.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever the service had a list,
                // even when no index mapping ran.
                list.playerState = audioService.getState();
            }
            // This is also reached when the service had no playlist at all. startPosition is
            // zeroed with every hand-over.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20968_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Gives "audio_event". toLowerCase without a locale uses the default one.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * From API 23, changing system sound settings needs the separate write-settings grant; earlier
     * versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the sound chain when write-settings access is missing. The request code and
     * row are stored, and the positive button opens the system write-settings screen for this
     * package with request code 50. onActivityResult then continues with requestStorageThenSet;
     * cancel and the negative button clear both pending values.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String type = "android.settings.action.MANAGE_WRITE_SETTINGS"; // NON-NLS
                        Intent intent = new Intent(type);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app215569"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, listener).setNegativeButton(R.string.button_cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. Any cancel path in between leaves them at
                // -1, and the chain ends here.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop need a bound service. Prev and next command the
     * service only when it plays this list; otherwise they just move the local list's current row
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the current row, or 0 when no list exists, with PLAYER_TYPE 0 as in
                // onStart.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String eventName = getEventName();
                String resourceType = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
            // SEQUENTIAL. A toast names the new state.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            String message = null;
            Playlist.RepeatMode mode = loadRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode comes from the
            // preference file, not from the list, so the cycle follows what was last saved.
            switch (mode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a list, a valid row, not a live stream, and
     * phone service for the ringtone type. Each failure ends with a toast. On success
     * SetRingtoneService gets the item, the list's folder and the type, and its broadcasts come
     * back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the sound chain. The code (1 ringtone, 2 notification, 3 alarm) and the row
     * are stored first, because a permission request or rationale dialog finishes later in
     * onRequestPermissionsResult, which reads the row back. With the permission already held, the
     * sound is set now: code 2 and row 4 call setAsRingtone(4, TYPE_NOTIFICATION).
     */
    private void requestStorageThenSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Audio20968.this,
                                        new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }   ,
                        requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here only on the granted path; the request paths leave both values for the
            // result callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the toasts. Any other value
     * throws IllegalArgumentException; setAsRingtone is only ever called with those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int messageId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(messageId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id is the action and the item id is the row, as set in
        // onCreateTrackContextMenu. Item id -1 means no row and goes to the base class.
        int groupId = item.getGroupId();
        int position = item.getItemId();
        AudioItem ai = null;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 all start the same permission chain, each with its own request code. A
        // case that ends in break, because its action is disabled or has nothing to act on, still
        // reaches the final return true, so the selection counts as consumed. Within the switch,
        // only the default case defers to the base class.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String text = describeTrack(item2);
                            // An empty description, which happens when the item has neither title
                            // nor uri, falls back to naming the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    ai = playlist.getItem(position);
                    if (ai != null) {
                        boolean isLive = ai.type.isLiveStream();
                        // The item is remembered before showDialog(3), because onPrepareDialog
                        // reads pendingItem to decide which lookup to start.
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    ai = playlist.getItem(position);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate, since
                            // PendingIntents that differ only in their extras are treated as the
                            // same. The play intent carries the row, list id, manager prefix and
                            // title, plus a nested PendingIntent that reloads the saved list. It
                            // is handed to the download request, either through the bound cache
                            // service or as a DOWNLOAD intent with AUTOPLAY true.
                            int rc = IdGenerator.next();
                            Playlist list = playlist;
                            String title = ai.title;
                            Intent intent = new Intent("com.mivorio.dev27966.app215569.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev27966.app215569.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_ID", list.id);
                            }
                            String prefix = Audio20968_PlaylistManager.getActionPrefix();
                            intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev27966.app215569.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio20968_PlaylistManager.createLoadIntent(this,
                                    "Audio20968_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYLIST_LOAD_INTENT", pi);
                            pi = PendingIntent.getService(this, rc, intent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(ai.uri, false, true, pi);
                                } else {
                                    // Without a bound cache service, the same request goes out as
                                    // a started-service intent, with the autoplay PendingIntent as
                                    // an extra.
                                    Intent service = new Intent(
                                            "com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    service.putExtra(
                                            "com.mivorio.dev27966.app215569.extra.FROM_URI", ai.uri);
                                    service.putExtra(
                                            "com.mivorio.dev27966.app215569.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev27966.app215569.extra.AUTOPLAY_INTENT", pi);
                                    startService(service);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String eventName = getEventName();
                            String resourceType = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    ai = playlist.getItem(position);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                // A plain download without autoplay. Only downloadable, non-live
                                // items qualify; the rest fall through to break.
                                cacheService.downloadFile(ai.uri);
                                return true;
                            } else {
                                Intent service = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra(
                                        "com.mivorio.dev27966.app215569.extra.FROM_URI", ai.uri);
                                service.putExtra(
                                        "com.mivorio.dev27966.app215569.extra.AUTOPLAY", false);
                                startService(service);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; this action has no intent fallback.
                if (playlist != null && cacheService != null) {
                    ai = playlist.getItem(position);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                break;
            }

            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                String eventName = getEventName();
                String resourceType = getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause, like stop in group 17, acts only on the row the service is currently on
                // within this list.
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isPlayingCurrentPlaylist) {
                    boolean isActiveTrack = playlist.isCurrentIndex(position);
                    if (isActiveTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }

            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isPlayingCurrentPlaylist) {
                    boolean isActiveTrack = playlist.isCurrentIndex(position);
                    if (isActiveTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }

            case 18: {
                // Rewinds a row. The playing row is sought to 0 in the service and has its cached
                // position reset. Any other row only has its stored position reset, which needs
                // the cache service. The rows are then redrawn to show the change.
                boolean shouldRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(position);
                            cacheService.setPlaybackPosition(uri, 0);
                        }
                        shouldRefresh = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(position);
                        cacheService.setPlaybackPosition(uri, 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the cache service is not bound.
                if (playlist != null) {
                    ai = playlist.getItem(position);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.uri);
                            return true;
                        } else {
                            Intent service = new Intent("com.mivorio.dev27966.app215569.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra(
                                    "com.mivorio.dev27966.app215569.extra.FROM_URI", ai.uri);
                            startService(service);
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Item whose info is being looked up. It is set before showDialog(3), saved as a parcelable
     * under GettingTrackInfo so a restarted screen resumes the lookup, and cleared when the lookup
     * finishes, fails or is cancelled.
     */
    private AudioItem pendingItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver on this screen is registered on this process-local broadcast manager.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20968_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks the controls up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, since they live in the music
        // controls layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton= (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton= (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton= (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }
        // True when the track info dialog was showing or a lookup was pending. Either case makes
        // the list load below pass a max age of 0 instead of a day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status title is put back at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this screen picks the route itself. When the manager is still
        // loading or expanding, its broadcast will deliver the list, so on a fresh start only the
        // flags are recomputed, and the spinner is resumed while expanding.
        if (!Audio20968_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio20968_track_types,
                    R.array.Audio20968_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reuse a saved playlist for up to one day
                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same name and id as in expandPlaylist.
                builder.name = "Audio20968/playlist_215569_27966_20968";
                builder = builder.addTracks(this,
                        R.array.Audio20968_track_files,
                        R.array.Audio20968_track_titles,
                        R.array.Audio20968_track_descriptions,
                        R.array.Audio20968_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.id = getClass().getName();
                // The directly built list goes straight to the view. onStop saves only expandable
                // lists, so this list lives in memory only.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio20968_track_types,
                        R.array.Audio20968_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner resumes for an expansion already under way; if the menu is not built
            // yet, the progress is deferred until it exists.
            if (Audio20968_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The initial colors come from the toolbar theme; onToolbarSwatchReady applies them again
        // with the real foreground color.
        applyThemeColors(-1);
    }

    /**
     * isNewHtml compares stream uris with this value; a live stream whose uri equals it gets empty
     * metadata at once instead of a network lookup. Volatile, so a write from any thread is seen
     * by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last toolbar swatch applied to the music controls background.
     */
    private int swatchColor;

    /**
     * Builds the managed dialogs: 2 shows the fetched track info and 3 is the spinner shown during
     * a lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // track info dialog
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // A fresh view is inflated each time dialog 2 is built. onPrepareDialog and
                // onSaveInstanceState look up its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener ignoreListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog either way clears the flag, so onSaveInstanceState
                        // stops recording its scroll position.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(R.string.button_ok, ignoreListener)
                                    .setOnCancelListener(cancelListener)
                                    .create();
                break;

            // progress dialog while the track info is fetched
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task exists. It cancels the task with
                        // interruption allowed, forgets the item and removes the dialog, so the
                        // next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins the share item when showShareAction is set, and keeps the refresh item only when the
     * list can be refreshed. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad slot is filled again once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled with interruption allowed and its item forgotten. Clearing
        // audioService makes the null checks elsewhere skip the service from here on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // a blink started while paused would go on ticking for the gone screen
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat entries need a list. The shuffle entries leave handled
     * false, so the base class also receives them after the mode changes. Refresh saves the scroll
     * and player state before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String resourceType = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text while the service is prepared, skipping
                // the no_track placeholder and adding the item's uri when it may be shared.
                // Otherwise the local list's current row is described. With neither, the text
                // names the app.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUri()) {
                        if( text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onTrackSelected(final int position) {
        // A negative position, such as -1 for no row, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String resourceType = getActivityTitleForAnalytics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The row position and player state are saved at every pause, so a later onCreate can
        // scroll back.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info view from the
     * trackInfo fields; for 3 it picks and starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the no-title text. Each other section is
                    // shown with its heading and divider only when its text is non-empty, and is
                    // hidden completely otherwise.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll waits for a post, because the dialog's layout is not
                            // measured yet at this point.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // A stream whose uri equals lastBadHtml gets empty metadata straight away; any
                    // other stream starts a StreamInfoTask, whose listener reports back.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio20968_TrackInfoResultListener(this, item));
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new Audio20968_TrackInfoCallback(this, item);
                // Assets are opened relative to the list's folder: folder "music" and uri "a.mp3"
                // give "music/a.mp3", while an empty or null folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        // none while a restarted screen's list still loads
                        String folder = playlist != null ? playlist.folder : null;
                        String path = uri;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio20968_TrackInfoReadyRunnable(this, item));
                        }
                        return;
                    }
                } else {
                    // Any other item is looked up by its uri in the background.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[] { item.uri });
                }
            } else {
                // With no item to look up, the spinner is closed and the failure is told in a
                // toast.
                if (handler != null) {
                    handler.post(new Audio20968_TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown. Repeat
     * starts from the off entry, so any mode other than ONE_TRACK and ALL_TRACKS checks it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ends the storage step. Codes 1 to 3 match those stored by requestStorageThenSet, and the row
     * comes from pendingTrackIndex; a denial or an empty result array does nothing. The pending
     * values are cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's last status decides. EXPANDED re-expands from the
        // arrays, SAVED reloads the file if it is under a day old, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio20968_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the base class builds the instance to retain.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // The item whose lookup was in flight is saved, so onCreate can restore pendingItem.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while the dialog is showing;
        // otherwise no scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected and preloaded before the sync task starts, since that
            // task reads the cache entries of every row.
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Audio20968_cache.dat");
            // With the cache at hand, the rows' cache states are brought in line with the files
            // and the player.
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads the list and both
            // services through it.
            cacheSyncTask.activity = Audio20968.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // scanTask is dropped along with the binding.
            scanTask = null;
        }
    };

    /**
     * Binds both services unless they are already bound or binding, registers the three local
     * receivers once, and refreshes the playback UI. The UI shows the idle state until the
     * playback service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is bound rather than started; BIND_AUTO_CREATE
            // keeps the service alive at least while this binding lasts.
            Intent playIntent = new Intent("com.mivorio.dev27966.app215569.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app215569.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app215569.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The manager's broadcasts for this screen's list, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only if it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio20968_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // A running sync task is cancelled; once cancelled, its onPostExecute skips the
            // redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is cleared together with serviceBound so the next onStart binds again. A
        // bind that has not connected yet, or whose service disconnected, is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view references are dropped so they are looked up again after the next start. With
        // seekBar null, progressUpdater stops re-posting itself.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
        // A swatch of -1 means none; the colors are still reapplied with the given foreground.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view is known. It then stops the timer and leaves the time shown,
     * whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view while the manager works; when the menu is not built
     * yet, the request is kept in refreshProgressPending.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Updates the seek bar and current time from the service, then schedules itself again after
     * 1000 ms while the service is playing. It stops when playback stops or when onStop clears
     * seekBar. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String formattedTime = formatTime(currentPosition);
                    setCurrentTime(formattedTime);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    final long DELAY = 1000; // milliseconds
                    seekBar.postDelayed(progressUpdater, DELAY);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again, then either shows the idle state, when no service plays this
     * list, or syncs the bar, times, title and buttons with the service. Each call installs a
     * fresh seek listener and, while playing, schedules progressUpdater.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            String timeStr = "0:00";
            setCurrentTime(timeStr);
            setTotalTime(timeStr);
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        int position;
        String timeStr;
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when no view is cached or no real title is
            // shown. Text such as an error message set by a broadcast therefore stays until a
            // state change replaces it.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }
            position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                timeStr = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeStr = "0:00";
            }
            setCurrentTime(timeStr);
            int duration = audioService.getDuration();
            if (duration != -1) {
                timeStr = TimeFormatter.format(duration);
            } else {
                timeStr = "0:00";
            }
            setTotalTime(timeStr);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        // A user drag seeks the service only while the service plays this list;
                        // the time label follows the thumb either way.
                        audioService.seekTo(progress);
                    }
                    String formattedTime = formatTime(progress);
                    setCurrentTime(formattedTime);
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the text before touching the view, so the saved state holds it even when the view has
     * not been found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private TextView currentTimeView ;

    private TextView totalTimeView ;

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Zeroes the bar and the current time, looking the bar up again when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A playing service counts only when it plays this list. The two buttons always end up with
     * opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int foregroundColor) {
        // -1 means no color was given: take it from the toolbar theme
        if (foregroundColor == -1) {
            // With a toolbar theme, the active color becomes its primary text color. Without one,
            // activeColor keeps its previous value, which at first is the field initializer.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }
        // The inactive color, used for the shuffle and repeat indicators when they are off, comes
        // from the theme's secondary text color. It falls back to the active color when no toolbar
        // theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is already set; the other modes
     * reset the drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's list, shuffling it for SHUFFLE, and then on the service's
     * list. It persists the name under PLAYLIST_MODE and shows the message, if any; the options
     * menu passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist current = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no local list or
                // hasSameOrder reports that it differs from the list just shuffled.
                if (playlist == null || !current.hasSameOrder(playlist)) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE"; // NON-NLS
                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own icon; OFF and any unknown mode use the plain icon, dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with activeColor like ONE_TRACK, only with the plain repeat icon.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, and persists the name
     * under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String key = "REPEAT_MODE"; // NON-NLS
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The running lookup. It is cleared when results arrive or the lookup fails, and cancelled
     * when the spinner is cancelled or the screen is destroyed.
     */
    private TrackInfoTask metadataTask;

    /**
     * Fields shown by dialog 2. showTrackInfo fills them, the instance state saves and restores
     * them, and onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and item are forgotten at once, and all view work is posted through the
        // main-thread handler, so callers on any thread can use this method.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // Metadata counts only when it is not the shared empty instance, compared by
                    // reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String metadataText = "";
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Title "Radio" and song "Tune" give Radio, a blank line, then Tune.
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The status, listener, peak, maximum
                        // and bitrate lines are joined with the platform line separator into the
                        // shoutcast section, while artist, album and year are emptied.
                        metadataText += getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        metadataText += lineSeparator;
                        metadataText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        metadataText += lineSeparator;
                        metadataText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        metadataText += lineSeparator;
                        metadataText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        metadataText += lineSeparator;
                        metadataText += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = metadataText;
                        trackInfoDescription = item.description;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }
                    // A new result always opens at the top, and showingTrackInfo lets a restart
                    // save its scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: its task and item are forgotten.
     */
    void clearTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Newly filled fields are shown from the top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops dialog 2, so the next showDialog(2) builds it anew.
     */
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the toast on screen
     * instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Replaced each time dialog 2 is created.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view. It is read from the view when state is saved
     * and reapplied after layout in onPrepareDialog.
     */
    private int trackInfoScrollY;

    /**
     * True while dialog 2 is open.
     */
    boolean showingTrackInfo;

    private Toast toast = null;

    /**
     * False for a null uri or one equal to lastBadHtml, which sends live streams down the
     * empty-metadata path.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves a cache file name to its path through the cache service and checks that the file
     * exists. It is false without a bound cache service or without a name. The sync task calls it
     * from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * activeColor tints play, pause, prev, next, the title, the times and indicators that are on;
     * inactiveColor tints indicators that are off.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected on, serviceBinding from the moment bindService
     * is called. onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Turns the manager's broadcasts into screen state. A loaded or expanded list replaces the
     * playlist field with the stored modes applied, is synced with the service and shown.
     * NOT_LOADED falls back to expanding from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field changes. It is true when the service has no list or is
                // on the list this screen showed until now, and in that case the service also
                // receives the new list below.
                boolean wasPlayingOldList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist list = Audio20968_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written back through the manager after the modes have
                    // been applied to it.
                    savePlaylist();
                    if (wasPlayingOldList) {
                        // audioService cannot be null here, since wasPlayingOldList requires it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no list could be loaded, the screen falls back to expanding, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlayingOldList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist list = Audio20968_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (wasPlayingOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev27966.app215569.Audio20968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String arg = intent.getStringExtra(
                        "com.mivorio.dev27966.app215569.PlaylistManager.extra.STATUS");
                if (arg != null) {
                    // STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING changes anything,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(arg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app215569.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playback service's broadcasts; each one is dropped unless the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isPlayingCurrentPlaylist)
            {
                return;
            }
            if ("com.mivorio.dev27966.app215569.broadcast.STATE_CHANGED".equals(action)) {
                String arg = intent.getStringExtra(
                        "com.mivorio.dev27966.app215569.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev27966.app215569.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. valueOf throws for any other
                // string, and also when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(arg);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a real title to an empty string but leaves the no_track text
                    // in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing resyncs everything, which also schedules the progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change, so their appearance can follow
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app215569.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int    position = intent.getIntExtra(
                            "com.mivorio.dev27966.app215569.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    String text = formatTime(position);
                    setCurrentTime(text);
                }
            } else if ("com.mivorio.dev27966.app215569.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.mivorio.dev27966.app215569.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty title that arrives while the
                // service is stopped and a real title is shown clears the title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev27966.app215569.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev27966.app215569.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev27966.app215569.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error message is shown in the title area.
                    setTrackTitle(message);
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
     * Brings the cache states of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20968 activity;

        /**
         * Walks every row of the list, stopping early when cancelled, and corrects the cache's
         * record for each tracked uri. Returns whether any record changed, which decides whether
         * the rows are redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // When storageAvailable is false, every downloaded flag met is cleared, even if
                // the file exists.
                boolean storageAvailable = NetworkUtils.isStreamingAllowed();
                boolean canDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without this list in the service, currentItem is AudioItem.empty(); each use
                    // of isCurrentTrack below is also gated by isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag without an available file is cleared. An entry
                                // in DOWNLOADED state without the flag is marked downloaded when
                                // the file exists, and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when auto-download is
                                // enabled and the track is downloadable and not live. A PLAYING or
                                // STREAMING entry that is not the current track of this list is
                                // reset to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // entry is left alone.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files;
                    // play states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row and request code of a pending sound request, -1 for none. Codes 1, 2 and 3 stand for
     * ringtone, notification and alarm, matching the context menu groups, and the chain's endings
     * reset both values.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
}
