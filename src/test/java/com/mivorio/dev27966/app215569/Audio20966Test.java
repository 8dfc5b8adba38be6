package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class Audio20966Test {
    private MediaHost media;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // the feed in the arrays is on the stand-in host, which the manager reads when it expands the list
        media = Audio20965Test.startHostOnDefaultPort();
        host = new AppHost();
        launch();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
        media.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio20966_cache.dat", null);
    }

    private void launch() throws Exception {
        controller = host.launch("Audio20966");
        screen = controller.get();
    }

    /** the host on the arrays' port serves nothing from here on, so the feed can't be read */
    private void takeTheFeedAway() throws Exception {
        media.close();
        System.setProperty("mediahost.dir", Files.createTempDirectory("nofeed").toString());
        try {
            media = Audio20965Test.startHostOnDefaultPort();
        } finally {
            System.clearProperty("mediahost.dir");
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static final List<String> TRACKS = Arrays.asList("A 440 Hz tone", "An E 660 Hz tone", "Remote tone");

    @Test
    public void theLauncherEntryListsTheFeedAsItsManagerExpandedAndSavedItThenLoadsTheSavedList() throws Exception {
        // no saved list yet: PLAYLIST_NOT_LOADED, then the feed's episodes come with PLAYLIST_EXPANDED
        assertEquals("Tone feed", screen.getTitle().toString());
        assertEquals(TRACKS, rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio20966_PlaylistManager.readStatus(screen));

        // next start, with no feed to read: the saved list comes with PLAYLIST_LOADED
        takeTheFeedAway();
        controller.pause().stop().destroy();
        launch();
        assertEquals(TRACKS, rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio20966_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aRefreshThatCannotReadTheFeedKeepsTheListAndStopsTheProgress() throws Exception {
        takeTheFeedAway();
        screen.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runStarted();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio20966_PlaylistManager.readStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, rowTitles());
    }

    @Test
    public void aRowTapPlaysTheEpisodeThroughAudioService() throws Exception {
        row(0).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        assertEquals("A 440 Hz tone", host.audioService.getCurrentItem().title);
        assertEquals("A 440 Hz tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());
    }

    @Test
    public void theRowMenuShowsTheTracksInfo() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(2).createContextMenu(menu);
        // group 6 is the track info entry
        screen.onContextItemSelected(menu.getItem(0));
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Remote tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getResources().getStringArray(R.array.Audio20966_track_descriptions)[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
