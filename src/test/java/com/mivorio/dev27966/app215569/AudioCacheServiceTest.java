/*
 * Checks the audio cache service under Robolectric against a local media host started for each
 * test. Each test asks the service for downloads, deletes or index switches, then runs the intent
 * services the app started on this thread until none is left, and asserts on the broadcast status
 * sequence, the files on disk and the service's index. The receiver is registered before the
 * service is created so that no status is missed. Between tests, the downloaded files and the two
 * static cache registrations are cleared, so no test sees another's index.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's broadcast actions and extra names.
     */
    private static final String P = "com.mivorio.dev27966.app215569.";
    /**
     * The two index files the tests switch between; the screen's index is looked up with
     * getFileStreamPath, so it sits among the app's private files.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio20965_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast in arrival order; statuses filters it per URI.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every URI handed out by url(), so that tearDown can delete the file cached for it.
     */
    private final List<String> uris = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private MediaHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Serves the stub media; the first test compares its tone.wav with stubs/media/tone.wav
        // byte for byte.
        host = MediaHost.start(0);
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so its receivers go
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        host.close();
        for (String uri : uris) {
            // Derives the cached file's path from the URI, which is also how getCachedPath locates
            // it in the tests, so nothing downloaded is left for the next test.
            new File(AudioCacheMap.EMPTY.createPath(uri)).delete();
        }
        // the registry outlives the service as it would the app's process
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
    }

    private void startService() {
        // create() runs only onCreate; work reaches the service through its methods, not through
        // start intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Records the URI so the cached file can be removed after the test.
     */
    private String url(String path) {
        String uri = host.url(path);
        uris.add(uri);
        return uri;
    }

    /** Runs the intent services the app started, each job on this thread, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        Intent intent;
        // Handling one job can start further services (a finished download starting a save, for
        // example), so the queue is drained until it is empty rather than read once.
        while (true) {
            // Runs what was posted to the main looper first, such as broadcasts and the service
            // starts they lead to.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            // Every service the app starts here must be an IntentService; handleIntent then runs
            // its onHandleIntent synchronously on this thread.
            Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(c, intent).create().handleIntent();
        }
    }

    /**
     * Keeps only broadcasts whose FILE extra equals the URI exactly, so an ERROR broadcast whose
     * FILE extra carries a message is not counted.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return statuses;
    }

    @Test
    public void aDownloadGoesQueuedDownloadingDownloadedAndTheFileLandsThenDeleteRemovesIt() throws Exception {
        String uri = url("tone.wav");
        assertTrue(service.enqueueDownload(uri, false, false, null));
        runStarted();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isInCache(uri));
        File file = new File(service.getCachedPath(uri));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/tone.wav")), Files.readAllBytes(file.toPath()));

        assertTrue(service.deleteCachedFile(uri));
        // The delete is reported asynchronously, so the test waits for a DELETED broadcast to
        // arrive last before looking at the disk.
        AppHost.until(() -> !received.isEmpty() && received.get(received.size() - 1).getAction().endsWith("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        // Deleting the file keeps the entry in the index, now in state READY.
        assertTrue(service.isTracked(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void aDownloadOfAFileAlreadyOnDiskLeavesTheServiceOutOfTheForeground() throws Exception {
        String uri = url("tone.wav");
        service.downloadFile(uri);
        runStarted();
        // Once the first download has run to its end, the service must be out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // nothing is fetched, so no downloader broadcast would take it out again
        assertTrue(service.downloadFile(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTextHtmlAnswerIsRefusedWithAnError() throws Exception {
        String uri = url("page.html");
        service.downloadFile(uri);
        runStarted();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
        Intent error = received.get(received.size() - 1);
        // The ERROR broadcast names the refused content type in its FILE extra.
        assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void aCancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        String uri = url("live");
        service.downloadFile(uri);
        // startCommand rather than handleIntent runs the job on the downloader's own worker
        // looper, leaving this thread free to cancel while bytes are still arriving.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            File file = new File(service.getCachedPath(uri));
            // Waits until some bytes are on disk and the index shows DOWNLOADING, so the cancel
            // hits a running download.
            AppHost.until(() -> file.length() > 0 && service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

            service.cancelDownload(uri);
            // The cancel reaches the same downloader instance as a second start, with startId 2.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            AppHost.until(() -> !file.exists());
            // the worker has handled the queued cancel intent too, which must not report an error
            Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        } finally {
            // Destroying in finally quits the worker looper even when an assertion fails.
            downloader.destroy();
        }
    }

    @Test
    public void aStatusChangeWhileTheIndexIsBeingSavedIsWrittenByTheNextSave() throws Exception {
        // Selecting the shared index starts a loader, which runStarted runs before the download
        // begins.
        service.selectCache(SHARED);
        runStarted();
        String uri = url("tone.wav");
        service.downloadFile(uri);
        // the download ends and the end-of-downloads save writes the index; onHandleIntent alone leaves
        // the saver's answer waiting on the main looper
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2); // the change falls in a later millisecond than the save's start
        // This change comes after the save has already begun, so only a later save can write it.
        service.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        runStarted();

        // Destroying the service and running what it starts leaves the final index on disk, where
        // load reads it without the service.
        controller.destroy();
        runStarted();
        assertEquals(CacheItem.CacheState.PLAYING, AudioCacheLoader.load(app, SHARED).getState(uri));
    }

    @Test
    public void aDownloadForTheScreensFileIsMergedIntoTheSharedIndexWhichIsLoadedBackAfterARestart() throws Exception {
        String uri = url("tone.wav");
        service.selectCache(SCREEN);
        runStarted();
        service.downloadFile(uri);
        // the download ends after the screen switched to the shared index, so the updater marks it
        service.selectCache(SHARED);
        runStarted();
        assertFalse(service.isTracked(uri));
        assertTrue(app.getFileStreamPath(SCREEN).exists());

        // Preloading the screen's index merges its entries into the shared index and then removes
        // its file, which the test waits for.
        service.preloadCache(SCREEN);
        runStarted();
        assertTrue(service.isInCache(uri));
        AppHost.until(() -> !app.getFileStreamPath(SCREEN).exists());

        controller.destroy();
        runStarted();
        // Clearing the static registration forces the restarted service to read the shared index
        // back from disk.
        AudioCacheService.registerCache(SHARED, null);
        startService();
        service.selectCache(SHARED);
        runStarted();
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(new File(service.getCachedPath(uri)).exists());
    }
}
