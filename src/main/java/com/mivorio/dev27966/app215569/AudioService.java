/*
 * Plays one shared playlist through a single reused MediaPlayer, driven by start intents (play,
 * pause, stop, previous, next) and by bound screens calling its methods. A play intent resumes the
 * current track or plays another index. When the intent names a different playlist, the service
 * asks that playlist's manager to load it and waits through the static waitingService until
 * onPlaylistLoaded hands the list over on the main thread. play() sets the source and prepares
 * asynchronously, and onPrepared starts playback and puts the service in the foreground. Every
 * state, track, position and error change goes out as a local broadcast, and audio focus is
 * requested on play and given up on pause, stop or loss.
 */
package com.mivorio.dev27966.app215569;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The player every audio screen binds and drives with startService intents. It plays the tracks of
 * one shared playlist through a MediaPlayer and reports each change with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
     * prepared, so position, duration and seeking answer only in those two states.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { None, Requested }

    /**
     * The player of a track that is being prepared or was prepared, with what it can do: a live
     * stream cannot seek.
     */
    static class PlaybackControl {
        enum Capability { SEEK_TO }

        private final MediaPlayer player;
        private final EnumSet<Capability> capabilities;

        PlaybackControl(MediaPlayer player, EnumSet<Capability> capabilities) {
            this.player = player;
            this.capabilities = capabilities;
        }

        boolean hasCapability(Capability capability) {
            return capabilities.contains(capability);
        }

        void start() {
            player.start();
        }

        void pause() {
            player.pause();
        }

        void seekTo(int position) {
            player.seekTo(position);
        }

        int getPosition() {
            return player.getCurrentPosition();
        }

        int getDuration() {
            return player.getDuration();
        }
    }

    /**
     * Asks for and gives up audio focus, and pauses or resumes playback when focus comes and goes.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the listener is built, which onCreate does once the service has a
         * context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Playback paused by a passing loss resumes, unless the user acted meanwhile.
                if (autoResume && playbackState == PlaybackState.Paused) {
                    autoResume = false;
                    setPlaybackState(PlaybackState.Playing);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss clears autoResume so no later gain restarts playback, and it
                // gives focus up instead of waiting to get it back.
                autoResume = false;
                pause(false);
                releaseAudioFocus();
            } else if (playbackState == PlaybackState.Playing) {
                // A transient loss, ducked or not: the focus request stays, and the gain resumes.
                pause(false);
                // Set after the pause, and only when the track was playing, so a later gain
                // resumes only what this loss paused.
                autoResume = true;
            }
        }
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev27966.app215569.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev27966.app215569.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app215569.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /** the cache index every screen selects */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** the service waiting for a playlist it asked a manager to load, on the main thread only */
    private static AudioService waitingService;

    /** the position in ms the next prepared track starts at; kept by a track that failed */
    int startPosition;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.None;
    AudioFocusListener focusListener;
    /** null until a track is given to the player, and again after stop */
    PlaybackControl controller;

    private Playlist playlist;
    /** the track last given to the player */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    /** set by a transient focus loss; the screens clear it whenever the user acts */
    private boolean autoResume;
    private AudioFocusRequest focusRequest;
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private String waitingTitle;
    private BroadcastReceiver loadFailureReceiver;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 1000 ms only while Playing, so the chain ends at the next tick once
     * playback leaves that state. onResume, onPause and onReset remove pending runs, so at most
     * one chain is alive.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                onTrackUpdate(currentItem.uri, controller.getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker threads when a playlist file is loaded.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The post moves the check and the play onto the main thread, where loadPlaylist and
        // stopWaiting also touch waitingService, so a load finishing on a worker does not race
        // them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                // A load for any playlist other than the one awaited is ignored. stopWaiting runs
                // first so the failure receiver is gone before playback begins.
                if (service != null && playlist != null && service.waitingPlaylistId.equals(playlist.id)) {
                    service.stopWaiting();
                    service.setPlaylist(playlist);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the playlist they expanded.
     * The screens hand the expanded list over themselves, so nothing changes here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; below it the builder's channel id has
        // no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        focusListener = new AudioFocusListener();
    }

    @Override
    public void onDestroy() {
        // Clears the static waitingService and the receiver, so a playlist that finishes loading
        // after destruction is not handed to this service.
        stopWaiting();
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a restart after the service was killed.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                // Loads only when the intent names a playlist id different from the one held. A
                // missing id, or the same id, goes straight to restartPlayback with the current
                // list.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    loadPlaylist(intent, playlistId);
                } else {
                    restartPlayback(intent);
                }
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        // A paused service is not restarted after being killed. A playing or stopped one is
        // restarted (START_STICKY) and then arrives with the null intent handled above.
        return playbackState == PlaybackState.Paused ? getPausedMode() : getStartMode();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** what onStartCommand returns while playing or stopped */
    int getStartMode() {
        return START_STICKY;
    }

    /** what onStartCommand returns while paused */
    int getPausedMode() {
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from; playback does not start.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * @return true while the track plays from the network rather than from the app or the cache
     */
    public boolean isStreaming() {
        return streaming;
    }

    /** @return the position in ms, or -1 without a prepared track */
    public int getPosition() {
        return isPrepared() ? controller.getPosition() : -1;
    }

    /** @return the length in ms, or -1 when unknown */
    public int getDuration() {
        return isPrepared() ? controller.getDuration() : -1;
    }

    /** @return the title of the track last given to the player, or "" for none */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position) {
        if (isPrepared() && controller.hasCapability(PlaybackControl.Capability.SEEK_TO)) {
            controller.seekTo(position);
            onTrackUpdate(currentItem.uri, position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, so the same request object is passed to both requestFocus and abandonFocus.
     */
    AudioFocusRequest buildFocusRequest() {
        // Built lazily after onCreate, because it captures focusListener.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // The Requested check prevents a second request while focus is held. focusState changes
        // only when the system grants the request, so a denied request is tried again on the next
        // play.
        if (focusState != FocusState.Requested && focusListener != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(buildFocusRequest())
                    : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted) {
                focusState = FocusState.Requested;
            }
        }
    }

    void releaseAudioFocus() {
        if (focusState == FocusState.Requested && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(buildFocusRequest())
                    : focusListener.abandonFocus();
            // If the abandon is not granted, focusState stays Requested and a later release tries
            // again.
            if (abandoned) {
                focusState = FocusState.None;
            }
        }
    }

    /**
     * Playing starts or resumes the prepared track, Paused pauses it; every state is broadcast.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Needs a non-null controller, which holds because Playing is set only from onPrepared or
        // on a paused, prepared track. Focus is asked for before start, and playback starts even
        // when focus is denied.
        if (state == PlaybackState.Playing) {
            requestAudioFocus();
            controller.start();
            onResume();
        } else if (state == PlaybackState.Paused) {
            controller.pause();
            onPause();
        }
        // Sent for every state, including Preparing and Stopped, which change nothing else here.
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plays TRACK_INDEX of the playlist, or the current track. The track already given to the
     * player goes on where it is, or resumes when paused.
     */
    void restartPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Defaults to the playlist's current index when the intent has no TRACK_INDEX. For
        // example, if the service is paused on index 3 and the intent asks for 3, it only resumes.
        // If the intent asks for 5, play(5) gives the player a fresh source.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    void pause(boolean releaseFocus) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            // A user's pause gives focus up. A pause caused by a focus loss passes false, leaving
            // focus handling to the listener.
            if (releaseFocus) {
                releaseAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            restartPlayback(intent);
        }
    }

    /** plays the next track, by the shuffle order and repeat mode */
    void skip() {
        // skip advances with the MANUAL reason and onComplete with COMPLETED. Nothing plays when
        // advance returns false.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    /** plays the previous track, by the shuffle order and repeat mode */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
        }
    }

    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem and the playlist are kept. A later play of the same uri therefore keeps
        // startPosition, and a plain PLAY intent can replay the current index.
        controller = null;
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        onReset();
        releaseAudioFocus();
        // Removes the notification along with the foreground state before the service asks to
        // stop.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Plays the intent's data uri on its own, titled with the TITLE extra.
     */
    void playUrl(Intent intent) {
        List<AudioItem> items = new ArrayList<>();
        // The data uri becomes a lone DOWNLOADABLE track, so it plays from the cache when cached
        // and otherwise streams.
        items.add(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA_PREFIX + "TITLE"), null, AudioItem.TrackType.DOWNLOADABLE));
        setPlaylist(new Playlist(null, null, items));
        play(0);
    }

    /**
     * Gives the track at index to the player: an asset by file descriptor, else the cached file,
     * else the uri over the network. It plays once prepared.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // startPosition survives only when the same uri is given again. For example, after onError
        // stored 42000 ms, playing that track again seeks to 42000 once prepared; any other track
        // starts at 0.
        if (!AudioItem.areSame(item, currentItem)) {
            startPosition = 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // One MediaPlayer is created on the first play and reset for each later track, so its
        // listeners and wake mode are set only once.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        } else {
            player.reset();
        }
        onReset();
        player.setAudioAttributes(getAudioAttributes());
        // Live streams get no SEEK_TO, so both seekTo and the resume position in onPrepared skip
        // them.
        controller = new PlaybackControl(player, item.type.isLiveStream()
                ? EnumSet.noneOf(PlaybackControl.Capability.class) : EnumSet.of(PlaybackControl.Capability.SEEK_TO));
        streaming = false;
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource with a file descriptor lets the caller close the descriptor
                // afterwards.
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
                if (cache != null && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getPath(item.uri));
                } else {
                    player.setDataSource(item.uri);
                    // Only the network branch sets streaming, which was cleared above for every
                    // track.
                    streaming = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // fail stops the service and broadcasts the error. Its text comes from currentItem,
            // which was already set above.
            fail();
            return;
        }
        onSourceChanged(item.uri);
        setPlaybackState(PlaybackState.Preparing);
        // Playback begins in onPrepared, or onError reports the failure.
        player.prepareAsync();
    }

    /**
     * The track's playlist is not the service's: the PlaylistManager named by the intent loads
     * it, and TRACK_INDEX plays when onPlaylistLoaded hands it over. A failed load is reported
     * as an error with the track's TITLE.
     */
    private void loadPlaylist(Intent intent, String playlistId) {
        // Any earlier wait is dropped first, so only the latest PLAY intent for an unloaded
        // playlist is honoured.
        stopWaiting();
        waitingService = this;
        waitingPlaylistId = playlistId;
        waitingTrackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        waitingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Both the manager's not-loaded broadcast and its error broadcast end the wait. Either
        // way, the error names the TITLE sent with the intent.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopWaiting();
                broadcastError(getString(R.string.audio_error_playing, waitingTitle));
            }
        };
        broadcastManager.registerReceiver(loadFailureReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            // A cancelled load intent drops the wait without broadcasting an error.
            stopWaiting();
        }
    }

    private void stopWaiting() {
        // Clears the static only if it still points here, so one service's cleanup never drops
        // another service's wait.
        if (waitingService == this) {
            waitingService = null;
        }
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /** stops and reports the current track as unplayable */
    private void fail() {
        stop();
        broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Seeks before start so a replayed track begins at the kept position. startPosition is
        // then cleared so later tracks start at 0.
        if (startPosition > 0 && controller.hasCapability(PlaybackControl.Capability.SEEK_TO)) {
            controller.seekTo(startPosition);
        }
        startPosition = 0;
        setPlaybackState(PlaybackState.Playing);
        // The notification text is set first; startForeground then shows the notification and
        // keeps the service in the foreground.
        updateNotification(getNowPlayingText());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // onComplete may play the next track, which moves the state to Preparing. If nothing was
        // advanced to, the state is still Playing and the service stops.
        onComplete();
        // Nothing more to play.
        if (playbackState == PlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // A track that fails while playing keeps its position, so playing it again (its download,
        // say) goes on from there.
        if (isPrepared()) {
            startPosition = controller.getPosition();
        }
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    /** called when playback pauses */
    protected void onPause() {
        handler.removeCallbacks(positionUpdater);
    }

    /** called when playback starts or resumes */
    protected void onResume() {
        handler.removeCallbacks(positionUpdater);
        // Removing before posting keeps a single position chain even when playback resumes twice,
        // and the first update goes out at once.
        handler.post(positionUpdater);
    }

    /** called with the position reached in a track, every second while it plays and on a seek */
    protected void onTrackUpdate(String trackUrl, long position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        // The long position is narrowed to int for the extra.
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) position);
        broadcastManager.sendBroadcast(intent);
    }

    /** called when the player is given another track */
    protected void onSourceChanged(String url) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /** called when a track has played to its end: the next one plays by the repeat mode */
    protected void onComplete() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        }
    }

    /** called when the player is reset or released */
    protected void onReset() {
        handler.removeCallbacks(positionUpdater);
    }

    /**
     * Keeps the service in the foreground with the notification.
     */
    void showNotification() {
        startForeground(R.id.audio_player_notification, getNotificationBuilder().build());
    }

    void updateNotification(String text) {
        notificationManager.notify(R.id.audio_player_notification, getNotificationBuilder().setContentText(text).build());
    }

    /**
     * A tap on the notification opens the screen of the playing list (a playlist's id is its
     * screen's class name) at the current track.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is made once and reused, so each update changes only the text and the
        // content intent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // The content intent is rebuilt on every call so it carries the current index, and
        // FLAG_UPDATE_CURRENT replaces the extras of the pending intent already handed out. A
        // playlist without an id leaves the previous content intent in place.
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("fromNotification", true)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return notificationBuilder;
    }
}
