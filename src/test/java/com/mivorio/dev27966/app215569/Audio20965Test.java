/*
 * Robolectric tests that drive the Audio20965 screen through AppHost. setUp launches the screen,
 * and each test acts on its views, its rows or a row's long-press menu. A test then calls
 * host.runStarted so the work that action began is finished before it asserts on
 * host.audioService, host.cacheService, toasts or started intents. Tests that download open a
 * MediaHost in try-with-resources and delete the cached file in finally, so no file is left behind
 * for a later test.
 */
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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio20965Test {
    /**
     * A new AppHost is made for every test and closed in tearDown, so nothing the services hold
     * carries from one test into the next.
     */
    private AppHost host;
    /**
     * Replaced whenever a test launches the screen again; screen still points at the old activity
     * until a test reads it again from the new controller.
     */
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
        host.close();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Clicking alone only posts the request; runStarted lets the playback or other work it started
     * run before the caller asserts.
     */
    private void tap(View v) throws Exception {
        v.performClick();
        host.runStarted();
    }

    /** the row's long-press menu, as its groups in order, and the entry of the group given selected */
    private List<Integer> rowMenu(int position, int select) throws Exception {
        // A ContextMenuBuilder lets the row's own long-press code fill a menu without showing one,
        // so the menu's groups can be read and a chosen entry fired by hand.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        host.row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        // The loop records every group, including those after the selected one, so the list is the
        // whole menu as built before the click; a select that matches no group, such as -1, only
        // reads the menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == select) {
                // Each entry's item id carries the row's position, which is checked before the
                // entry is passed to the screen.
                assertEquals(position, item.getItemId());
                // Calling onContextItemSelected directly stands in for the user's pick; runStarted
                // then lets the work it started complete.
                screen.onContextItemSelected(item);
                host.runStarted();
            }
        }
        return groups;
    }

    @Test
    public void theLauncherEntryShowsTheArraysTracksWithIdleControls() {
        // The titles array gives both the row count and the title expected at each position, in
        // the same order.
        String[] titles = screen.getResources().getStringArray(R.array.Audio20965_track_titles);
        assertEquals("Tones", screen.getTitle().toString());
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) host.row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Before anything plays: placeholder title, play shown, pause hidden and the seekbar
        // disabled.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertFalse(view(R.id.seekbar).isEnabled());
    }

    @Test
    public void aRowTapPlaysThroughAudioServiceAndTheControlsFollow() throws Exception {
        tap(host.row(1));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Short tone", host.audioService.getCurrentItem().title);
        assertEquals("Short tone", text(R.id.track_title));
        // The total time is shown as minutes and seconds, so "0:01" is one second.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(view(R.id.seekbar).isEnabled());
        // Only the playing row shows its marker; the other rows keep theirs invisible rather than
        // gone.
        assertEquals(View.VISIBLE, host.row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, host.row(0).findViewById(R.id.row_marker).getVisibility());

        tap(view(R.id.pause));
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // on the current track the row menu offers pause, stop and restart besides play
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18), rowMenu(1, 17));
        // Selecting group 17 ends in the stopped state, and the title becomes empty, which differs
        // from the "No track" shown before anything played.
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void reopenedFromThePlayersNotificationAndRotatedTheScreenLeavesItsTrackPaused() throws Exception {
        tap(host.row(1));
        tap(view(R.id.pause));
        // the notification opens the screen at the player's track
        Intent reopen = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The extra holds the row position, 1, of the track that was paused.
        assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
        // The first screen is taken fully down before the intent opens a new one, so only the
        // reopened screen is alive.
        controller.pause().stop().destroy();
        controller = host.launch(reopen);
        // recreate acts as a rotation; the assertions after runStarted show that the reopened,
        // rotated screen keeps the track paused instead of starting it again.
        controller.recreate();
        host.runStarted();
        assertTrue(host.audioService.isPaused());
        assertEquals("Short tone", host.audioService.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
        tap(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        tap(view(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The options menu sets the same mode as the button, here moving repeat from one track to
        // all tracks.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // After a fresh launch, each tap's toast reports the state that follows the one set
        // before, so the modes survived the relaunch: repeat goes from all tracks to off, and
        // shuffle from on to off.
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
        // Row 3's menu has six groups, and group 4 fires a share; the intent it starts is the next
        // one Robolectric recorded.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), rowMenu(3, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is a fixed phrase followed by the track's title and its uri.
        assertEquals("Listening to Live tone http://127.0.0.1:8765/live", share.getStringExtra(Intent.EXTRA_TEXT));

        Dialog info = host.trackInfo(0);
        assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getResources().getStringArray(R.array.Audio20965_track_descriptions)[0],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // With no artist tag the artist line is hidden, not shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadAndPlayFromTheRowMenuPlaysTheCachedFile() throws Exception {
        // Index 2 of the files array is the uri of row 2, the row whose menu is used below.
        String uri = screen.getResources().getStringArray(R.array.Audio20965_track_files)[2];
        try (MediaHost media = AppHost.startMediaHost()) {
            // Group 11 downloads the track and then plays it.
            assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), rowMenu(2, 11));
            assertTrue(host.cacheService.isInCache(uri));
            assertTrue(host.audioService.isPlaying());
            assertEquals(uri, host.audioService.getCurrentItem().uri);
            // It plays from the cache, not as a stream.
            assertFalse(host.audioService.isStreaming());
            // With the file cached, the menu for the same row changes after group 4: it gains 15
            // through 19 in place of 11 and 12.
            assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 16, 17, 18, 19), rowMenu(2, -1));
        } finally {
            // Runs even when an assertion fails, so the next test starts with nothing cached.
            new File(host.cacheService.getCachedPath(uri)).delete();
        }
    }

    @Test
    public void aRowShowsItsDownloadFromTheRowMenuUntilItIsDeleted() throws Exception {
        String uri = screen.getResources().getStringArray(R.array.Audio20965_track_files)[2];
        try (MediaHost media = AppHost.startMediaHost()) {
            // Group 12 downloads without playing, and the row's status shows the download.
            rowMenu(2, 12);
            assertEquals("Downloaded", ((TextView) host.row(2).findViewById(R.id.row_status)).getText().toString());
            rowMenu(2, 19);
            // The delete that group 19 starts runs in the background, so the test polls until the
            // cache no longer has the uri.
            AppHost.until(() -> !host.cacheService.isInCache(uri));
            assertEquals("", ((TextView) host.row(2).findViewById(R.id.row_status)).getText().toString());
        } finally {
            new File(host.cacheService.getCachedPath(uri)).delete();
        }
    }

    @Test
    public void aLiveStreamIsRefusedAsNotificationSound() throws Exception {
        // With the permission granted and storage mounted, the refusal can only come from row 3
        // being a live stream.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(3, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Refused before any service is started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
