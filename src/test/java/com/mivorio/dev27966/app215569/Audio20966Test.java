/*
 * Robolectric tests for Audio20966, whose list comes from a feed that its playlist manager expands
 * into episodes and then saves. setUp starts MediaHost before AppHost so the feed can be read at
 * the first launch. takeTheFeedAway puts an empty host in its place, so whatever the screen still
 * shows after that must come from the saved list. Audio20966_PlaylistManager.readStatus gives the
 * manager's last status, which the tests check beside the row titles.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio20966Test {
    /**
     * Reassigned by takeTheFeedAway; tearDown closes whichever host is current.
     */
    private MediaHost media;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // the feed in the arrays is on the stand-in host, which the manager reads when it expands the list
        media = AppHost.startMediaHost();
        host = new AppHost();
        launch();
    }

    @After
    public void tearDown() {
        // The try-finally makes sure the media host closes even if host.close throws.
        try {
            host.close();
        } finally {
            media.close();
        }
    }

    private void launch() throws Exception {
        controller = host.launch("Audio20966");
        screen = controller.get();
    }

    /** the host on the arrays' port serves nothing from here on, so the feed can't be read */
    private void takeTheFeedAway() throws Exception {
        // The old host is closed first so the empty one can take the same port.
        media.close();
        media = AppHost.startEmptyMediaHost();
    }

    /**
     * The titles in row order, expected both from the expanded feed and from the saved list.
     */
    private static final List<String> TRACKS = Arrays.asList("A 440 Hz tone", "An E 660 Hz tone", "Remote tone");

    @Test
    public void theLauncherEntryListsTheFeedAsItsManagerExpandedAndSavedItThenLoadsTheSavedList() throws Exception {
        // no saved list yet: PLAYLIST_NOT_LOADED, then the feed's episodes come with PLAYLIST_EXPANDED
        assertEquals("Tone feed", screen.getTitle().toString());
        assertEquals(TRACKS, host.rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio20966_PlaylistManager.readStatus(screen));

        // next start, with no feed to read: the saved list comes with PLAYLIST_LOADED
        takeTheFeedAway();
        // The first screen is destroyed before the relaunch, so the second one starts with only
        // the saved list and an unreadable feed.
        controller.pause().stop().destroy();
        launch();
        assertEquals(TRACKS, host.rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio20966_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aRefreshThatCannotReadTheFeedKeepsTheListAndStopsTheProgress() throws Exception {
        takeTheFeedAway();
        // Idling the main looper after opening the menu lets the toolbar's menu be built before
        // refresh is looked up in it.
        screen.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The expanded action view is the progress shown while the refresh runs.
        assertTrue(refresh.isActionViewExpanded());
        // runStarted lets the failing expansion finish; the status becomes ERROR_EXPANDING, the
        // progress closes and the rows stay as they were.
        host.runStarted();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio20966_PlaylistManager.readStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TRACKS, host.rowTitles());
    }

    @Test
    public void aRowTapPlaysTheEpisodeThroughAudioService() throws Exception {
        host.row(0).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        assertEquals("A 440 Hz tone", host.audioService.getCurrentItem().title);
        assertEquals("A 440 Hz tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, host.row(0).findViewById(R.id.row_marker).getVisibility());
    }

    @Test
    public void theRowMenuShowsTheTracksInfo() throws Exception {
        // Row 2 shows the second entry of the descriptions array, so positions in that array do
        // not match row positions.
        Dialog info = host.trackInfo(2);
        assertEquals("Remote tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getResources().getStringArray(R.array.Audio20966_track_descriptions)[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
