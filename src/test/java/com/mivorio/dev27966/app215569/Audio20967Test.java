/*
 * Robolectric tests for Audio20967, whose list holds a feed's episodes followed by a track from
 * the app's assets. setUp starts MediaHost and AppHost but does not launch, so a test can register
 * a cache before the screen starts. Track info is reached through the row's long-press dialog, and
 * AppHost.until waits until the support-library AlertDialog holding the info has replaced the
 * framework dialogs shown before it.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio20967Test {
    /** the feed of the screen's first track, on the stand-in host at the arrays' address */
    private MediaHost media;
    private AppHost host;
    private ActivityController<Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // MediaHost is started before anything that might read the feed.
        media = AppHost.startMediaHost();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        try {
            host.close();
        } finally {
            media.close();
        }
    }

    /** with no saved list yet, the manager finds none and expands the feed into its episodes */
    private void launch() throws Exception {
        // Each test calls this itself, after any setup the screen must see as it starts.
        controller = host.launch("Audio20967");
        screen = controller.get();
    }

    @Test
    public void theLauncherEntryListsTheFeedsEpisodesAndTheAssetPlaysATappedRowAndShowsItsTrackInfo() throws Exception {
        launch();
        assertEquals("Feed and tone", screen.getTitle().toString());
        // The first two rows come from the feed, and the third is the asset.
        assertEquals(Arrays.asList("A 440 Hz tone", "An E 660 Hz tone", "A short E"), host.rowTitles());

        // the asset, from the playlist's folder in the app's assets
        host.row(2).performClick();
        host.runStarted();
        assertTrue(host.audioService.isPlaying());
        assertEquals("A short E", host.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // the row menu's first entry is the track info
        host.row(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", rowMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(rowMenu).clickOnItem(0);
        // The row menu is a framework AlertDialog and the info is a support one, so waiting for
        // the support class tells the info dialog apart from the menu.
        AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("A short E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Half a second of E5, from the app", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void restartedWhileItReadsAnAssetsInfoTheScreenStillShowsTheTrack() throws Exception {
        launch();
        host.row(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // rotated while the progress dialog shows, the screen loads its list again, and Android
        // shows the progress dialog 3 again (Robolectric restores no managed dialog, so the test does)
        controller.recreate();
        // The number 3 is the dialog id the comment above names as the progress dialog.
        controller.get().showDialog(3);
        // The asserted title shows the recreated screen still delivers the info it was loading.
        AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("A short E", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void backOnTheScreenTheCacheFlagsFollowTheFilesOnDisk() throws Exception {
        // A cache map filled by hand: both urls get a path, and both are marked as downloaded.
        AudioCacheMap cache = new AudioCacheMap(null);
        String downloaded = media.url("tone.wav");
        String lost = media.url("tone2.wav");
        for (String url : new String[] {downloaded, lost}) {
            cache.setPath(url, cache.createPath(url));
        }
        // The directory must exist before a file can be created in it.
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getPath(downloaded)).createNewFile();
        // Only the downloaded url has a file on disk; the lost one is deleted in case an earlier
        // run left one.
        new File(cache.getPath(lost)).delete();
        // One entry is marked through its state and the other through its flag, so the sync is
        // checked against both.
        cache.setState(downloaded, CacheItem.CacheState.DOWNLOADED);
        cache.setDownloaded(lost, true);
        // Registered under the cache's file name so the service uses this map instead of reading
        // one from disk.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            launch();
            // the cache service connects again, and its sync task checks the tracks now listed
            controller.pause().stop().restart().start().resume();
            // The sync runs in the background, so the test polls until the entry with no file
            // loses its flag.
            AppHost.until(() -> !cache.getItem(lost).downloaded);
            assertTrue(cache.getItem(downloaded).downloaded);
            assertFalse(cache.getItem(lost).downloaded);
        } finally {
            // Only the file that was created needs removing.
            new File(cache.getPath(downloaded)).delete();
        }
    }
}
