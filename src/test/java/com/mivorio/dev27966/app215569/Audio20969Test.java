package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        controller.pause().stop().destroy();
        host.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio20969_cache.dat", null);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherEntryListsItsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio20969_track_titles);
        assertEquals("Tone samples", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void aRowTapPlaysTheAssetThroughAudioService() throws Exception {
        row(1).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** dialog 2 for the row, opened from its long-press menu once the lookup is over */
    private Dialog trackInfo(int position) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        Dialog dialog = before;
        for (int i = 0; i < 500 && (dialog == before || !(dialog instanceof AlertDialog)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void theTrackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio20969_track_descriptions);
        View dialog = trackInfo(0).getWindow().getDecorView();
        assertEquals("First tone", text(dialog, R.id.title_text));
        assertEquals(descriptions[0], text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // an asset that cannot be opened still shows the item, with its description (not its uri)
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        dialog = trackInfo(1).getWindow().getDecorView();
        assertEquals("Second tone", text(dialog, R.id.title_text));
        assertEquals(descriptions[1], text(dialog, R.id.description_text));
    }
}
