/*
 * A bound and started service that plays soundboard clips on top of AudioService, supplying its
 * action strings, start modes and audio focus handling. Intents arriving in onStartCommand are
 * matched by action and routed to the inherited playback methods. onPrepared switches the shared
 * state to Playing and refreshes the notification. Audio focus is tracked in focusState, so
 * requestAudioFocus and releaseAudioFocus each act once per cycle: with an AudioFocusRequest on
 * API 26 and later, and with the older duration form below it.
 */
package com.mivorio.dev27966.app215569;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and reused, so abandoning focus passes the same request
     * object that was granted.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev27966.app215569.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev27966.app215569.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev27966.app215569.soundboard.action.STOP";
    }

    /**
     * The next and previous actions are the SKIP and REWIND strings that onStartCommand sends to
     * skip() and rewind().
     */
    @Override
    public final String getNextAction() {
        return "com.mivorio.dev27966.app215569.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev27966.app215569.soundboard.action.REWIND";
    }

    @Override
    final int getStartMode() {
        return Service.START_STICKY;
    }

    @Override
    final int getPausedMode() {
        return Service.START_NOT_STICKY;
    }

    /**
     * This service does nothing extra on these lifecycle, track and source hooks.
     */
    @Override
    protected final void onPause() {

    }

    @Override
    protected final void onResume() {

    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // GAIN_TRANSIENT_MAY_DUCK asks for short focus while other audio may keep playing
            // quietly. With setWillPauseWhenDucked(true), the system does not duck this app
            // automatically but reports the change to focusListener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    protected final void onTrackUpdate(String trackUrl, long position) {

    }

    @Override
    protected final void onSourceChanged(String url) {

    }

    @Override
    public IBinder onBind(Intent i) {
        return new ServiceBinder<>(this);
    }

    @Override
    /** Called when MediaPlayer is ready */
    public void onPrepared(MediaPlayer player) {
        // Runs once the player has prepared, so the state becomes Playing only when sound can
        // start; the notification text is updated before it is shown.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so buildFocusRequest is called only in this
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState moves to Requested only when the listener reports the grant, so a denied
            // request can be retried on the next call.
            if (focusState != FocusState.Requested && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Requested;
            }
        } else {
            if (focusState != FocusState.Requested && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Requested;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only if it was requested, and the state resets to None only when
            // the abandon succeeds.
            if (focusState == FocusState.Requested && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.None;
            }
        } else {
            if (focusState == FocusState.Requested && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.None;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is being asked to do something
        // This will be an Intent with one of our defined actions (though as
        // always, we must check for null as it will be if the service is
        // restarted because of a crash or system need to free memory)
        if (intent != null) {
            // A null or unmatched action does nothing; URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED
            // have no getter but are still handled here.
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app215569.soundboard.action.PLAY".equals(action)) {
                restartPlayback(intent);
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev27966.app215569.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // Signal to Android not to recreate this service if it's killed while
        // running
        return Service.START_NOT_STICKY;
    }

    @Override
    final void restartPlayback(Intent intent) {
        // When a clip is already playing and the controller can seek, the player is sought to 0
        // before the inherited restartPlayback runs.
        if (playbackState == PlaybackState.Playing && controller != null && controller.hasCapability(PlaybackControl.Capability.SEEK_TO))
            controller.seekTo(0);
        super.restartPlayback(intent);
    }

    @Override
    protected final void onComplete() {

    }

    @Override
    protected final void onReset() {

    }
}
