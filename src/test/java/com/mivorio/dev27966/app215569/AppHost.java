/*
 * A harness that wires the app's screens and services together for Robolectric tests. The
 * constructor creates both services and registers their binders for the binding intents. launch
 * builds a screen, then runStarted drains the started intents, sending them to the live services
 * or running intent services inline. row, rowTitles and trackInfo inspect the launched screen, and
 * each test must end with close. The static helpers wait on the main looper and start a local
 * media host, retrying while its port is busy.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the app under Robolectric: starts a screen the way the launcher does
 * (the package's MAIN/LAUNCHER entry, resolved through the PackageManager), gives the screen's
 * bindService calls the running AudioService and AudioCacheService, and hands the intents the app
 * starts to their services. The media player takes any source as one second long. The launched
 * screen's list and track info are read as a user would reach them.
 */
final class AppHost {
    /**
     * The prefix shared by the app's action strings, joined with suffixes such as
     * "audio.action.START".
     */
    private static final String P = "com.mivorio.dev27966.app215569.";

    /**
     * The current test's Robolectric application, whose shadow records the binds and starts used
     * below.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** the intents the screens bind with and never start with; Robolectric lists them among the started ones */
    private final Intent playerBinding;
    private final Intent cacheBinding;
    /** the screen launched last, which close() ends */
    private ActivityController<Activity> controller;

    AppHost() {
        // Every source the shadow player meets reports a 1000 ms duration and no preparation
        // delay, so no media has to be registered per test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // create() runs only onCreate; the services are never started through their controllers,
        // so runStarted calls onStartCommand itself.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Both AudioService intents bind to the same instance. Only the START intent is kept for
        // filtering, and filterEquals compares actions, so started PLAY intents still reach
        // onStartCommand.
        playerBinding = bind(new Intent(P + "audio.action.START", null, app, AudioService.class), audioService);
        bind(new Intent(P + "audio.action.PLAY", null, app, AudioService.class), audioService);
        // The cache binding has no action, so a started AudioCacheService intent with no action
        // equals it and is skipped too.
        cacheBinding = bind(new Intent(app, AudioCacheService.class), cacheService);
    }

    /**
     * Ends the screen launched last (unless the test has) and both services, so their receivers don't
     * outlive the test in the shared broadcast manager, and forgets the cache indexes they registered,
     * which outlive it in AudioCacheService's static registry as they would the app's process.
     */
    void close() {
        try {
            // A screen the test has already destroyed is not taken through pause, stop and destroy
            // again.
            if (controller != null && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        } finally {
            // Kept in finally, so the services are torn down even when ending the screen throws.
            audioService.onDestroy();
            cacheService.onDestroy();
            AudioCacheService.registerCache("audio_cache.dat", null);
            if (controller != null) {
                // The name is the screen's simple class name plus "_cache.dat", so a class named
                // Foo gives "Foo_cache.dat".
                AudioCacheService.registerCache(controller.get().getClass().getSimpleName() + "_cache.dat", null);
            }
        }
    }

    private Intent bind(Intent intent, Service service) {
        // Makes the shadow application answer bindService for an equal intent with this component
        // and the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    /**
     * @param screen the simple class name of a launcher entry, or null for the first one
     */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> launch(String screen) throws ClassNotFoundException {
        // The query is limited to this package, so only the app's own launcher entries are
        // considered.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = entry.activityInfo.name;
            // The suffix match needs a leading dot, so "Main" matches ".Main" but not ".MyMain";
            // with null, the first entry in query order wins.
            if (screen == null || name.endsWith("." + screen)) {
                return launch(new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        throw new IllegalArgumentException("no launcher entry " + screen);
    }

    /** Starts the screen the intent names, as the launcher or the player's notification does. */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        // setup() takes the screen through create, start, postCreate, resume and visible, so it is
        // fully shown before the started services run.
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Services the screen started while coming up are handled before the test gets the
        // controller.
        runStarted();
        return controller;
    }

    /** Hands the started intents to their services, each intent service's job on this thread, until none is left. */
    @SuppressWarnings("unchecked")
    void runStarted() throws ClassNotFoundException {
        for (Intent intent; ; ) {
            // Idling first lets posted main-thread work run, and that work may start more
            // services, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(playerBinding) || intent.filterEquals(cacheBinding)) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                // Each start uses flags 0 and start id 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is run as an IntentService: it is built with the intent, and
                // its handleIntent is called directly on this thread.
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
            }
        }
    }

    /** the row at the position in the launched screen's list, once a frame has laid it out */
    View row(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Scrolling first makes sure the row is bound; findViewHolderForAdapterPosition returns
        // null for a row that has not been laid out.
        list.scrollToPosition(position);
        // a frame passes, in which the list lays out its rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** the titles the launched screen's list shows, in order */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        // A screen with no adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row is scrolled to and laid out in turn, so even rows that start off screen are
            // read.
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Picks the row menu's first entry, the track info (group 6, its item id the row's position), and
     * returns dialog 2 once the lookup is over; the progress dialog 3 shows until then.
     */
    Dialog trackInfo(int position) throws InterruptedException {
        // The builder collects the entries that the row's context menu listener adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        // Fails at once if the first entry is not the track info entry for this row.
        assertEquals(6, info.getGroupId());
        assertEquals(position, info.getItemId());
        // The screen's handler is called directly, as if the user had picked the entry.
        controller.get().onContextItemSelected(info);
        // Waits through until, so that the lookup's background work can post its result to the
        // main looper.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Waits for the condition while the main looper runs what other threads post to it, for up to 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms sleep make the 10 s limit, and the assertTrue below fails the test
        // if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling after each sleep runs what background threads posted, such as an AsyncTask's
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A media host on the port the screens' arrays name, which another run on this machine may hold for a while. */
    static MediaHost startMediaHost() throws InterruptedException {
        // Up to 301 attempts, 100 ms apart and about 30 s in all, before the busy error is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                return MediaHost.start(MediaHost.DEFAULT_PORT);
            } catch (IllegalStateException busy) {
                if (i == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A media host on that port that serves nothing: no feed, no stream, no status page. */
    static MediaHost startEmptyMediaHost() throws Exception {
        // A fresh temporary directory gives the host nothing to serve; because it stays empty,
        // deleteOnExit can remove it when the JVM exits.
        File empty = Files.createTempDirectory("nomedia").toFile();
        empty.deleteOnExit();
        // The property is set only while the host starts and is cleared in finally, so hosts
        // started later don't inherit it.
        System.setProperty("mediahost.dir", empty.getPath());
        try {
            return startMediaHost();
        } finally {
            System.clearProperty("mediahost.dir");
        }
    }
}
