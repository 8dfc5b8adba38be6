/*
 * Robolectric tests for Audio20969, whose three rows are tracks from the app's assets. The tests
 * check the rows against the titles array, play a row through AudioService, and open track info.
 * For that last one, the adapter's item is changed in place to a uri that cannot be opened,
 * showing that the info still comes from the item itself.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio20969Test {
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.launch("Audio20969");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherEntryListsItsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio20969_track_titles);
        assertEquals("Tone samples", screen.getTitle().toString());
        // The count is fixed at 3 while the loop runs over the titles array, so the two must
        // agree.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(host.row(i), R.id.row_title));
        }
    }

    @Test
    public void aRowTapPlaysTheAssetThroughAudioService() throws Exception {
        host.row(1).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        // The title is read through the decor view, which holds the screen's whole window.
        assertEquals("Second tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theTrackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio20969_track_descriptions);
        // The info dialog's decor view is used as the parent for finding its fields.
        View dialog = host.trackInfo(0).getWindow().getDecorView();
        assertEquals("First tone", text(dialog, R.id.title_text));
        assertEquals(descriptions[0], text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // an asset that cannot be opened still shows the item, with its description (not its uri)
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        dialog = host.trackInfo(1).getWindow().getDecorView();
        assertEquals("Second tone", text(dialog, R.id.title_text));
        assertEquals(descriptions[1], text(dialog, R.id.description_text));
    }
}
