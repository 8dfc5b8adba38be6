package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio20965Test {
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.launch("Audio20965");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // the shared broadcast manager and cache registry outlive the test
        controller.pause().stop().destroy();
        host.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio20965_cache.dat", null);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.scrollToPosition(position);
        // a frame passes, in which the list lays out its rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View v) throws Exception {
        v.performClick();
        host.runStarted();
    }

    /** the row's long-press menu, as its groups in order, and the entry of the group given selected */
    private List<Integer> rowMenu(int position, int select) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == select) {
                assertEquals(position, item.getItemId());
                screen.onContextItemSelected(item);
                host.runStarted();
            }
        }
        return groups;
    }

    /** the arrays name the host's own port, which another run on this machine may hold for a while */
    static MediaHost startHostOnDefaultPort() throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return MediaHost.start(MediaHost.DEFAULT_PORT);
            } catch (IllegalStateException busy) {
                if (i == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void theLauncherEntryShowsTheArraysTracksWithIdleControls() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio20965_track_titles);
        assertEquals("Tones", screen.getTitle().toString());
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertFalse(view(R.id.seekbar).isEnabled());
    }

    @Test
    public void aRowTapPlaysThroughAudioServiceAndTheControlsFollow() throws Exception {
        tap(row(1));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Short tone", host.audioService.getCurrentItem().title);
        assertEquals("Short tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(view(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());

        tap(view(R.id.pause));
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // on the current track the row menu offers pause, stop and restart besides play
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18), rowMenu(1, 17));
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
        tap(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        tap(view(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        controller.pause().stop().destroy();
        controller = host.launch("Audio20965");
        screen = controller.get();
        tap(view(R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuSharesATrackAndShowsItsInfo() throws Exception {
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), rowMenu(3, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live tone http://127.0.0.1:8765/live", share.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(0, 6);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getResources().getStringArray(R.array.Audio20965_track_descriptions)[0],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadAndPlayFromTheRowMenuPlaysTheCachedFile() throws Exception {
        String uri = screen.getResources().getStringArray(R.array.Audio20965_track_files)[2];
        try (MediaHost media = startHostOnDefaultPort()) {
            assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), rowMenu(2, 11));
            assertTrue(host.cacheService.isInCache(uri));
            assertTrue(host.audioService.isPlaying());
            assertEquals(uri, host.audioService.getCurrentItem().uri);
            assertFalse(host.audioService.isStreaming());
            assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 16, 17, 18, 19), rowMenu(2, -1));
        } finally {
            new File(host.cacheService.getCachedPath(uri)).delete();
        }
    }

    @Test
    public void aLiveStreamIsRefusedAsNotificationSound() throws Exception {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(3, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
