package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class Audio20967Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /** the feed of the screen's first track is on this machine's media host */
    private MediaHost host;
    private AudioService player;

    @Before
    public void setUp() {
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** the intent the launcher starts the screen with, from the screen's launcher entry */
    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(Audio20967.class.getName())) {
                assertEquals(app.getString(R.string.Audio20967_activity_title), entry.loadLabel(app.getPackageManager()).toString());
                return new Intent(main).setClassName(app, entry.activityInfo.name);
            }
        }
        throw new AssertionError("no launcher entry for Audio20967");
    }

    /** runs the screen's next request to a service of the given class there, as that service would */
    private Intent nextStarted(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no intent for " + service.getSimpleName());
    }

    private void runManager() {
        Robolectric.buildIntentService(Audio20967_PlaylistManager.class, nextStarted(Audio20967_PlaylistManager.class))
                .create().handleIntent();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    /** starts the screen from the launcher; with no saved list yet, the load finds none and the feed is expanded */
    private ActivityController<Audio20967> start() {
        ActivityController<Audio20967> controller = Robolectric.buildActivity(Audio20967.class, launcherIntent()).setup();
        runManager();
        runManager();
        return controller;
    }

    @Test
    public void theLauncherScreenListsItsFeedsEpisodesPlaysATappedRowAndShowsItsTrackInfo() throws InterruptedException {
        Audio20967 screen = start().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("A 440 Hz tone", rowTitle(list, 0));
        assertEquals("An E 660 Hz tone", rowTitle(list, 1));
        assertEquals("A short E", rowTitle(list, 2));

        // a tap on the asset row plays it through the bound player
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        player.onStartCommand(nextStarted(AudioService.class), 0, 1);
        idle();
        assertTrue(player.isPlaying());
        assertEquals("A short E", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // the row menu's track info reads the asset's tags and opens the info dialog with its title
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), rowMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(rowMenu).clickOnItem(0);
        Dialog info = null;
        for (int i = 0; i < 500 && info == null; i++) {
            Thread.sleep(10);
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                info = latest;
            }
        }
        assertNotNull(info);
        assertEquals("A short E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Half a second of E5, from the app",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void backOnScreenItsCacheFlagsFollowTheFilesOnDisk() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(null);
        String downloaded = host.url("tone.wav");
        String lost = host.url("tone2.wav");
        for (String url : new String[] {downloaded, lost}) {
            cache.setPath(url, cache.createPath(url));
        }
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getPath(downloaded)).createNewFile();
        cache.setState(downloaded, CacheItem.CacheState.DOWNLOADED);
        cache.setDownloaded(lost, true);
        new File(cache.getPath(lost)).delete();
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            ActivityController<Audio20967> controller = start();
            // the cache service connects again on the way back, and its sync task checks the listed tracks
            controller.pause().stop().restart().start().resume();
            for (int i = 0; i < 500 && cache.getItem(lost).downloaded; i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(cache.getItem(downloaded).downloaded);
            assertFalse(cache.getItem(lost).downloaded);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
            new File(cache.getPath(downloaded)).delete();
        }
    }
}
