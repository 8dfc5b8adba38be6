/*
 * Robolectric tests for Audio20971, a list of two feed episodes and a live stream that the screen
 * expands from MediaHost while it starts. Track info goes through host.trackInfo and is read from
 * the dialog's decor view. For the stream, the server first gives no status and then answers. A
 * second opening of the kept dialog is read from the screen's trackInfoTitle and
 * trackInfoShoutcast fields, since the dialog is shown again without being prepared.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class Audio20971Test {
    /**
     * Swapped for an empty host and back within one test; tearDown closes whichever is current.
     */
    private MediaHost media;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // the feed is expanded from the media host while the screen starts
        media = AppHost.startMediaHost();
        host = new AppHost();
        controller = host.launch("Audio20971");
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

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The view of dialog 2, once the fetch that the row's track info entry starts is in. */
    private View trackInfo(int position) throws Exception {
        return host.trackInfo(position).getWindow().getDecorView();
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndTheLiveStream() {
        assertEquals("Feed and live stream", screen.getTitle().toString());
        // Two episodes from the feed, then the live stream.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("A 440 Hz tone", text(host.row(0), R.id.row_title));
        assertEquals("An E 660 Hz tone", text(host.row(1), R.id.row_title));
        assertEquals("Live tone", text(host.row(2), R.id.row_title));
    }

    @Test
    public void aRowTapPlaysThroughAudioService() throws Exception {
        host.row(0).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        // The row plays the episode's remote uri.
        assertEquals("http://127.0.0.1:8765/tone.wav", host.audioService.getCurrentItem().uri);
        assertEquals("A 440 Hz tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theTrackInfoShowsTheStreamsStatisticsOnceItsServerAnswersAndAnEpisodesTitle() throws Exception {
        // a server that can't tell the stream's status: the title alone, and it is asked again next time
        media.close();
        // The old host is closed first so the empty one takes its port.
        media = AppHost.startEmptyMediaHost();
        View info = trackInfo(2);
        assertEquals("Live tone", text(info, R.id.title_text));
        // With no answer from the server, the statistics line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone looped as a live stream", text(info, R.id.description_text));

        // Robolectric shows a kept dialog again without onPrepareDialog: the fields it would show
        media.close();
        // A working host again, so the second request for the stream gets its status.
        media = AppHost.startMediaHost();
        trackInfo(2);
        // The second showing of the kept dialog is not prepared again, so the test reads what the
        // screen would put in it.
        Audio20971 audio = (Audio20971) screen;
        String eol = System.getProperty("line.separator");
        // Title, two line separators, then the stream's file name.
        assertEquals("Live tone" + eol + eol + "tone.wav", audio.trackInfoTitle);
        assertTrue(audio.trackInfoShoutcast.startsWith("The stream is online"));

        // an episode (its dialog built anew): its tags (the tone has none), title and description
        info = trackInfo(0);
        assertEquals("A 440 Hz tone", text(info, R.id.title_text));
        assertEquals("One second of A4", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // An episode is not a stream, so its statistics line stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
