/*
 * Robolectric tests for Audio20970, whose list is a feed expanded by its playlist manager,
 * followed by further tracks. setUp starts MediaHost before the launch so the manager can expand
 * the feed as the screen starts. The last test checks the manager's results as they reach the
 * screen: first a list it loads from a saved file, then a refresh that fails.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio20970Test {
    /**
     * Kept open for the whole test, since the expansion and the tags use its urls.
     */
    private MediaHost media;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // the feed is on the host: the screen's manager expands it as the screen starts
        media = AppHost.startMediaHost();
        host = new AppHost();
        controller = host.launch("Audio20970");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        try {
            host.close();
        } finally {
            media.close();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void itsListShowsTheFeedExpandedByItsManagerAndItsOtherTracks() {
        assertEquals("Feed and live tone", screen.getTitle().toString());
        // The feed's two episodes come first, then the screen's own tracks.
        assertEquals(Arrays.asList("A 440 Hz tone", "An E 660 Hz tone", "Short tone", "Live tone"), host.rowTitles());
    }

    @Test
    public void aRowTapPlaysThroughAudioService() throws Exception {
        host.row(2).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Short tone", host.audioService.getCurrentItem().title);
        assertEquals("Short tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatisticsAndAnEpisodesTags() throws Exception {
        // the stream first: Robolectric prepares a managed dialog only when it creates it, and the
        // tags' path builds dialog 2 anew
        String line = System.getProperty("line.separator");
        View info = host.trackInfo(3).getWindow().getDecorView();
        assertEquals("Live tone" + line + line + MediaHost.LIVE_FILE, text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online"));

        // Tags are keyed by the episode's uri on this host; only the year is given, so the artist
        // stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(media.url("tone.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        info = host.trackInfo(0).getWindow().getDecorView();
        assertEquals("A 440 Hz tone", text(info, R.id.title_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void itsManagersBroadcastsReachIt() throws Exception {
        // LOADED: started again, the screen shows the list its manager loads from the saved file
        controller.pause().stop().destroy();
        host.runStarted(); // the save its onStop asks for
        // A one-track playlist saved under the screen's file name; after the relaunch only "Saved
        // tone" is listed, which shows the list came from that file and not from the feed.
        Playlist saved = new Playlist.PlaylistExpander(Audio20970.class.getName(), "Audio20970/playlist_215569_27966_20970")
                .addTracks(new String[] {"tone2.wav"}, new String[] {"Saved tone"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio20970_playlist.json");
        controller = host.launch("Audio20970");
        screen = controller.get();
        assertEquals(Arrays.asList("Saved tone"), host.rowTitles());

        // ERROR: a refresh that its manager cannot carry out (no playlist to expand) stops the
        // spinner and leaves the list
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The expanded action view is the spinner that runs while the refresh works.
        assertTrue(refresh.isActionViewExpanded());
        // Cleared after the click but before runStarted, so the refresh's work finds no playlist
        // when it runs.
        Audio20970_PlaylistManager.setCurrentPlaylist(null);
        host.runStarted();
        // The failure closes the spinner and leaves the saved list in place.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Saved tone"), host.rowTitles());
    }
}
