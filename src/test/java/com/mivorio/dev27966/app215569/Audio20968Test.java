/*
 * Robolectric tests for Audio20968, a list holding a live stream and two tones that each launch of
 * the screen shows. One test plays a row and checks the service and controls. The other opens
 * track info for the stream, with MediaHost running so the stream's status can be fetched. It then
 * opens track info for a tone, whose tags ShadowMediaMetadataRetriever supplies after MediaHost is
 * closed.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio20968Test {
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.launch("Audio20968");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLiveStreamAndTheTonesAndARowTapPlaysThroughAudioService() throws Exception {
        assertEquals("Live radio and tones", screen.getTitle().toString());
        // The titles are written out here in row order rather than read from an array.
        String[] titles = {"Live tone radio", "Tone", "Second tone"};
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) host.row(i).findViewById(R.id.row_title)).getText().toString());
        }

        host.row(2).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        // The service's current item holds the remote uri of row 2.
        assertEquals("http://127.0.0.1:8765/tone2.wav", host.audioService.getCurrentItem().uri);
        assertEquals("Second tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * A static overload of text that reads from a dialog rather than from the screen.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatisticsAndARemoteTonesTags() throws Exception {
        // The media host runs only for the stream's info and is closed before the tone's part
        // begins.
        try (MediaHost media = AppHost.startMediaHost()) {
            Dialog info = host.trackInfo(0);
            // The title is the stream's title, a blank line, then MediaHost.LIVE_FILE.
            assertEquals("Live tone radio\n\n" + MediaHost.LIVE_FILE, text(info, R.id.title_text));
            // Only the start is checked, since the status line goes on with the stream's
            // statistics.
            assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            assertEquals("A tone played live, around the clock", text(info, R.id.description_text));
        }

        String tone = "http://127.0.0.1:8765/tone.wav";
        // Tags are keyed by the tone's uri; only artist and year are given, so the album line
        // stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog info = host.trackInfo(1);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2020", text(info, R.id.year_text));
        // The statistics line is hidden for a track that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone to stream or download", text(info, R.id.description_text));
    }
}
