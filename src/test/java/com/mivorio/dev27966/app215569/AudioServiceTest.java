/*
 * Drives the player and soundboard services through start intents, with Robolectric's
 * ShadowMediaPlayer standing behind three fake URLs that each last 10000 ms. Every local broadcast
 * the services send is flattened into a string, "ACTION" or "ACTION extra", so a test can compare
 * exact ordered sequences. After each intent, the main looper is idled so posted callbacks and
 * broadcasts run before the asserts. Advancing the looper clock with idleFor drives position
 * ticks, track completion and scheduled errors. Only one service per test is created and kept in
 * controller so tearDown can destroy it.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev27966.app215569.";
    /**
     * Only registered with the media shadow, never fetched.
     */
    private static final String[] URLS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /** the broadcasts received, as "ACTION" or "ACTION extra" */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action in the filter begins with P + "broadcast.", so stripping that prefix
            // leaves names such as STATE_CHANGED.
            String action = intent.getAction().substring((P + "broadcast.").length());
            // STATE_CHANGED carries its state here; the branches below replace it with the extra
            // each other action carries.
            String extra = intent.getStringExtra(P + "extra.STATE");
            if (action.equals("POSITION_CHANGED")) {
                // -1 marks a position broadcast that lacks the extra.
                extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (action.equals("ERROR")) {
                extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            heard.add(extra != null ? action + " " + extra : action);
        }
    };
    /**
     * A wildcard type so it can hold either the player or the soundboard service.
     */
    private ServiceController<? extends AudioService> controller;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // ShadowMediaPlayer's MediaInfo takes a duration and a preparation delay, so each
            // track lasts 10 s and prepares at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // the broadcast manager and the service's static wait for a playlist outlive the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Null when the test never created a service.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** the test's service, ended after the test */
    private <T extends AudioService> T create(Class<T> type) {
        // Runs only onCreate; the tests deliver intents themselves through send.
        ServiceController<T> created = Robolectric.buildService(type).create();
        controller = created;
        return created.get();
    }

    /**
     * Titles are the text after the last slash, so the second track's title is "b.mp3"; the id is
     * the prefixed screen name, which the notification test expects as the screen to reopen.
     */
    private static Playlist playlist(String screen) {
        List<AudioItem> items = new ArrayList<>();
        for (String url : URLS) {
            items.add(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), null, AudioItem.TrackType.DOWNLOADABLE));
        }
        return new Playlist(P + screen, screen + "/playlist", items);
    }

    private static Intent intent(String action, int trackIndex) {
        return new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex);
    }

    /**
     * Every intent goes with startId 1; idling afterwards lets the work the service posted finish
     * before the test checks.
     */
    private void send(AudioService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns what was heard since the last clear, so each assertion covers one step only.
     */
    private List<String> heardAndClear() {
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void aPlayedTrackGoesPreparingThenPlayingAndReportsItsPosition() {
        AudioService service = create(AudioService.class);
        service.setPlaylist(playlist("Audio20965"));
        send(service, intent(service.getPlayAction(), 1));

        assertEquals(P + "audio.action.PLAY", service.getPlayAction());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED b.mp3", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), heardAndClear());
        // The URLs are remote, so the service reports streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertEquals(10000, service.getDuration());

        // Position is broadcast once a second: 2 s of clock yields 1000 and 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("POSITION_CHANGED 1000", "POSITION_CHANGED 2000"), heardAndClear());

        // The notification reopens the playing screen at the playing track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio20965", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        // AutoPlayTrack holds the index of the track that was playing, 1 here.
        assertEquals(1, screen.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void pauseResumeNextPreviousWithRepeatAndStop() {
        AudioService service = create(AudioService.class);
        Playlist list = playlist("Audio20967");
        service.setPlaylist(list);
        send(service, intent(service.getPlayAction(), 2));
        // Drops the broadcasts of the first play so the next assertion covers only pause and
        // resume.
        heard.clear();

        send(service, new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Play of the paused track resumes it without preparing it again.
        send(service, intent(service.getPlayAction(), 2));
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 0"), heardAndClear());

        // Without repeat, next stays on the last track; with ALL_TRACKS it goes round.
        send(service, new Intent(service.getNextAction()));
        // The service works on the same Playlist object, so the list's own index shows that next
        // did not move past 2.
        assertEquals(2, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, new Intent(service.getNextAction()));
        assertEquals(URLS[0], service.getCurrentItem().uri);
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        send(service, new Intent(service.getPreviousAction()));
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // A passing focus loss pauses and the gain resumes, unless the user acted meanwhile.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning auto-resume off is what the user acting during the loss amounts to here, so the
        // gain that follows leaves the track paused.
        service.setAutoResume(false);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // Flushes pending broadcasts so that only the stop's broadcast is left to compare.
        idle();
        heard.clear();
        send(service, new Intent(service.getStopAction()));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getPosition());
        // Stop also takes the service out of the foreground and makes it stop itself.
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCompletedTrackIsFollowedByTheNextUntilTheEnd() {
        AudioService service = create(AudioService.class);
        Playlist list = playlist("Audio20968");
        service.setPlaylist(list);
        send(service, intent(service.getPlayAction(), 1));

        // Track 1 lasts 10 s; when it completes, the service moves on to track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // The last track then completes with no repeat set, so playback ends stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(service.isStopped());
    }

    @Test
    public void aFailingTrackIsReportedAndOneThatBreaksOffGoesOnFromThereNextTime() {
        // Setting the data source of the first URL throws, so play fails straight away.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The second track raises a player error 3000 ms in, so the 4 s idle below runs past it.
        breaking.scheduleErrorAtOffset(3000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), breaking);
        AudioService service = create(AudioService.class);
        service.setPlaylist(playlist("Audio20969"));

        send(service, intent(service.getPlayAction(), 0));
        // The error names the track by its title, not its URL.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play a.mp3"), heardAndClear());

        send(service, intent(service.getPlayAction(), 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(service.isStopped());
        assertTrue(heard.contains("ERROR Unable to play b.mp3"));
        // Re-registering the URL without the error lets the retry below play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        send(service, intent(service.getPlayAction(), 1));
        // The retry starts at the 3000 ms offset where the track broke off, not at 0.
        assertEquals(3000, service.getPosition());
    }

    @Test
    public void theAutoplayIntentLoadsItsPlaylistFirst() throws Exception {
        AudioService service = create(AudioService.class);
        service.setPlaylist(playlist("Audio20965"));
        // The load intent is addressed to the playlist manager; the service is expected to start
        // it rather than play.
        Intent load = new Intent(P + "Audio20971.PlaylistManager.action.LOAD").setClassName(app, P + "Audio20971_PlaylistManager");
        Intent play = intent(P + "audio.action.PLAY", 2)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio20971")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio20971.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "c.mp3")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        // The PLAYLIST_ID differs from the service's own list, so PLAY is deferred until the named
        // list is loaded.
        send(service, play);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // The manager hands the loaded list over from its worker thread.
        final Playlist loaded = playlist("Audio20971");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // onPlaylistLoaded is static and is called off the main thread; the handover only
                // takes effect once the main looper is idled after join.
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        worker.start();
        worker.join();
        idle();
        assertSame(loaded, service.getPlaylist());
        // The deferred PLAY then plays the TRACK_INDEX it carried, 2.
        assertEquals(URLS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Now the list is the service's, the same intent plays directly; a load that fails is an
        // error with the track's title.
        send(service, new Intent(play).putExtra(P + "extra.TRACK_INDEX", 0));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(URLS[0], service.getCurrentItem().uri);
        // Without a list, the same PLAY must load again, and the load's failure broadcast comes
        // from the manager under the prefix the intent named.
        service.setPlaylist(null);
        send(service, play);
        heard.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio20971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        idle();
        // The failure message uses the intent's TITLE extra, since no track was ever loaded.
        assertEquals(Arrays.asList("ERROR Unable to play c.mp3"), heard);
    }

    @Test
    public void soundboardPlayAndPause() {
        SoundboardService service = create(SoundboardService.class);
        service.setPlaylist(playlist("Audio20970"));
        send(service, intent(P + "soundboard.action.PLAY", 0));
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The soundboard's foreground notification shows the title followed by its state.
        assertEquals("a.mp3 (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));

        // A repeated PLAY starts the clip again from its beginning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(service, intent(P + "soundboard.action.PLAY", 0));
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send(service, new Intent(P + "soundboard.action.PAUSE"));
        assertTrue(service.isPaused());
        // Unlike the player, the soundboard broadcast no position of 0, even when it restarted the
        // clip.
        assertFalse(heard.contains("POSITION_CHANGED 0"));
    }
}
