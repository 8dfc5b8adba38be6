/*
 * Drives the seven Audio20965 to Audio20971 playlist managers through their EXPAND, LOAD and
 * CANCEL actions under Robolectric. Each manager is built as a subclass whose resources hand back
 * the test's track arrays. A test puts a playlist in the manager's static slot, runs one intent
 * synchronously with handle, then checks three things: the broadcast names, the STATUS the manager
 * stored in its shared preferences, and what the slot holds afterwards. All managers share one
 * file name, so each step deletes or writes that file first. A media host started for each test
 * serves the feed and the live stream that the arrays point at.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediahost.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action, broadcast and preference name starts with this package prefix, followed by the
     * manager's "Audio209" + n part.
     */
    private static final String P = "com.mivorio.dev27966.app215569.";
    /**
     * The extras carry no manager part, so all seven managers read the same extra names.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * One file name for all seven managers, kept in the app's private files, so a test deletes or
     * rewrites it before any run that depends on what is on disk.
     */
    private static final String FILE = "test_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Collects every broadcast the managers send; handle clears it before each intent, so index 0
     * is always the first broadcast of the latest intent.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private MediaHost host;
    /** the track arrays, by resource id 1 to 4: files, titles, descriptions, types */
    private String[][] arrays;

    @Before
    public void setUp() {
        // A fresh media host for each test, closed in tearDown.
        host = MediaHost.start(0);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers one receiver for all five broadcasts of each of the seven managers, so every
        // manager's output lands in the same list.
        for (int n = 65; n <= 71; n++) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + "Audio209" + n + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Default arrays: an asset, the host's feed and the host's live stream; a test may call
        // feed again to point the second entry elsewhere.
        feed(host.url("feed.xml"));
    }

    @After
    public void tearDown() {
        host.close();
        // the broadcast manager and the managers' static playlists outlive the test
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Empties all seven slots so a playlist left by one test is never found by the next.
        for (int n = 65; n <= 71; n++) {
            setSlot(n, null);
        }
    }

    private void feed(String url) {
        // Rows are indexed by resource id minus one (row 0 files, row 1 titles, row 2
        // descriptions, row 3 track types), with one column per track.
        arrays = new String[][]{
                {"intro.wav", url, host.url("live")},
                {"Intro", "Tones", "Live"},
                {"Welcome", "The feed", "On air"},
                {"asset", "feed", "live_stream"}};
    }

    private IntentService manager(int n) {
        Resources base = context.getResources();
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Maps the ids 1 to 4 sent by expandIntent to rows 0 to 3; any other id would
                // throw ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
        // Each case subclasses the real manager only to swap its resources; since getStringArray
        // reads the arrays field when called, a feed URL changed after construction is still seen.
        switch (n) {
            case 65: return new Audio20965_PlaylistManager() { @Override public Resources getResources() { return res; } };
            case 66: return new Audio20966_PlaylistManager() { @Override public Resources getResources() { return res; } };
            case 67: return new Audio20967_PlaylistManager() { @Override public Resources getResources() { return res; } };
            case 68: return new Audio20968_PlaylistManager() { @Override public Resources getResources() { return res; } };
            case 69: return new Audio20969_PlaylistManager() { @Override public Resources getResources() { return res; } };
            case 70: return new Audio20970_PlaylistManager() { @Override public Resources getResources() { return res; } };
            default: return new Audio20971_PlaylistManager() { @Override public Resources getResources() { return res; } };
        }
    }

    /**
     * Reads the static playlist a manager works on; manager 69 calls it the loaded playlist, the
     * others the current playlist.
     */
    private static Playlist slot(int n) {
        switch (n) {
            case 65: return Audio20965_PlaylistManager.getCurrentPlaylist();
            case 66: return Audio20966_PlaylistManager.getCurrentPlaylist();
            case 67: return Audio20967_PlaylistManager.getCurrentPlaylist();
            case 68: return Audio20968_PlaylistManager.getCurrentPlaylist();
            case 69: return Audio20969_PlaylistManager.getLoadedPlaylist();
            case 70: return Audio20970_PlaylistManager.getCurrentPlaylist();
            default: return Audio20971_PlaylistManager.getCurrentPlaylist();
        }
    }

    private static void setSlot(int n, Playlist p) {
        switch (n) {
            case 65: Audio20965_PlaylistManager.setCurrentPlaylist(p); break;
            case 66: Audio20966_PlaylistManager.setCurrentPlaylist(p); break;
            case 67: Audio20967_PlaylistManager.setCurrentPlaylist(p); break;
            case 68: Audio20968_PlaylistManager.setCurrentPlaylist(p); break;
            case 69: Audio20969_PlaylistManager.setLoadedPlaylist(p); break;
            case 70: Audio20970_PlaylistManager.setCurrentPlaylist(p); break;
            default: Audio20971_PlaylistManager.setCurrentPlaylist(p); break;
        }
    }

    /** the skeleton a screen puts in the slot before EXPAND */
    private static Playlist skeleton(int n) {
        // The expander is given no context, and the skeleton it builds has no tracks.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander((Context) null);
        // This name must reappear as the loaded playlist's folder after the save and load round
        // trip.
        pe.name = "Audio209" + n + "/playlist_215569_27966_209" + n;
        pe.id = "Audio209" + n;
        pe.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = pe.build();
        // Set after build; the tests expect this description to survive both expanding and the
        // save and load round trip.
        playlist.description = "channel " + n;
        return playlist;
    }

    private static Intent intent(int n, String action) {
        // Every action carries the shared file name, which EXPAND uses to save and LOAD to read.
        return new Intent(P + "Audio209" + n + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", FILE);
    }

    private static Intent expandIntent(int n) {
        // Ids 1 to 4 select the rows of arrays through the overridden getStringArray;
        // SAVE_AFTER_EXPANDING makes a successful expand also save and send PLAYLIST_SAVED.
        return intent(n, "EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** runs the intent on the manager as its worker thread would, then delivers the broadcasts */
    private List<String> handle(IntentService manager, Intent intent) {
        broadcasts.clear();
        // create runs onCreate, then handleIntent calls onHandleIntent on the test thread, so all
        // work is done when it returns.
        IntentServiceController.of(manager, intent).create().handleIntent();
        // Local broadcasts are posted to the main looper, so they reach the receiver only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Strips everything up to "broadcast.", so
            // "...Audio20965.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(b.getAction().replaceFirst(".*broadcast\\.", ""));
        }
        return names;
    }

    /**
     * Each manager keeps its last STATUS in preferences named after its own prefix, so one
     * manager's status never masks another's.
     */
    private String status(int n) {
        return context.getSharedPreferences(P + "Audio209" + n + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void everyManagerExpandsAFeedSavesAndLoadsIt() {
        for (int n = 65; n <= 71; n++) {
            // Removes the file the previous manager saved, so every expand starts with nothing on
            // disk.
            context.deleteFile(FILE);
            Playlist skeleton = skeleton(n);
            setSlot(n, skeleton);
            assertEquals("" + n, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager(n), expandIntent(n)));
            assertEquals("Audio209" + n, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals("SAVED", status(n));
            Playlist expanded = slot(n);
            // Three array entries give four tracks: the asset at 0, the two episodes the feed
            // expands into at 1 and 2, and the live stream at 3.
            assertEquals(4, expanded.size());
            AudioItem episode = expanded.getItem(1);
            assertEquals(host.url("tone.wav"), episode.uri);
            assertEquals("A 440 Hz tone", episode.title);
            assertEquals("One second of A4", episode.description);
            assertTrue(episode.isDownloadable());
            assertEquals(host.url("tone2.wav"), expanded.getUri(2));
            // Track types come from the type row, so "live_stream" in the third column makes item
            // 3 a live stream.
            assertTrue(expanded.getItem(3).type.isLiveStream());
            assertEquals("channel " + n, expanded.description);

            // With the slot emptied, the playlist found after LOAD can only have come from the
            // saved file.
            setSlot(n, null);
            assertEquals(List.of("PLAYLIST_LOADED"), handle(manager(n), intent(n, "LOAD")));
            assertEquals("FRESH", status(n));
            assertEquals("Audio209" + n, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
            Playlist loaded = slot(n);
            assertTrue(loaded.isSameAs(expanded));
            assertEquals("Audio209" + n + "/playlist_215569_27966_209" + n, loaded.folder);
            // The asset type and the description are checked after loading to show that they, too,
            // are written to the file and read back.
            assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).type);
            assertEquals("Welcome", loaded.getItem(0).description);
            assertEquals("channel " + n, loaded.description);
        }
    }

    @Test
    public void loadTellsAStaleAMissingAndABrokenFile() throws IOException {
        Playlist playlist = skeleton(65);
        // Saved with a timestamp two days old, so a plain LOAD counts the file as stale and leaves
        // the slot empty.
        playlist.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(manager(65), intent(65, "LOAD")));
        assertEquals("STALE", status(65));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(X + "STATUS"));
        assertNull(Audio20965_PlaylistManager.getCurrentPlaylist());

        // createLoadIntent accepts any age
        Intent anyAge = Audio20965_PlaylistManager.createLoadIntent(context, FILE);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(manager(65), anyAge));
        assertEquals("FRESH", status(65));
        assertTrue(Audio20965_PlaylistManager.getCurrentPlaylist().isSameAs(playlist));

        // Without the file, LOAD reports NOT_FOUND rather than STALE.
        context.deleteFile(FILE);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(manager(65), intent(65, "LOAD")));
        assertEquals("NOT_FOUND", status(65));

        // An empty file exists but holds no playlist; only the stored status is checked here.
        context.openFileOutput(FILE, Context.MODE_PRIVATE).close();
        handle(manager(65), intent(65, "LOAD"));
        assertEquals("ERROR_LOADING", status(65));
    }

    @Test
    public void expandFailsOnAMissingFeedAndStopsOnCancel() throws Exception {
        Playlist skeleton = skeleton(68);
        // The second track now points at a feed the host lacks, so expanding fails.
        feed(host.url("missing.xml"));
        setSlot(68, skeleton);
        assertEquals(List.of("ERROR"), handle(manager(68), expandIntent(68)));
        assertEquals("ERROR_EXPANDING", status(68));
        // A failed expand leaves the skeleton in place and writes no file, even with
        // SAVE_AFTER_EXPANDING set.
        assertSame(skeleton, slot(68));
        assertFalse(context.getFileStreamPath(FILE).exists());

        // a feed host that answers the headers and then stalls in the feed, until the cancel breaks it off
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            feed("http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml");
            // Limits accept to ten seconds, so the test fails instead of hanging if the worker
            // never connects.
            silent.setSoTimeout(10000);
            Audio20968_PlaylistManager manager = (Audio20968_PlaylistManager) manager(68);
            // Only create is run here, because the intent is handled on a thread the test starts
            // itself.
            IntentServiceController.of(manager, null).create();
            broadcasts.clear();
            // The expand runs on its own thread so the test thread stays free to accept the
            // connection and send the cancel.
            Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent(68)));
            worker.start();
            Socket client = silent.accept();
            // Sends the headers and the start of a feed, then nothing more, while the socket stays
            // open, so the worker waits inside the feed.
            client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel><item>".getBytes("UTF-8"));
            // Gives the worker time to read what was sent and block waiting for more before the
            // cancel arrives.
            Thread.sleep(500);
            // Delivered straight to onStartCommand while the first intent is still being handled,
            // as a second startService call would arrive; start id 2 follows the running one.
            manager.onStartCommand(intent(68, "CANCEL"), 0, 2);
            worker.join(10000);
            // The worker must have stopped within ten seconds of the cancel.
            assertFalse(worker.isAlive());
        }
        // Idled after the socket is closed so that the cancel's broadcast is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status(68));
        // Only the cancellation is broadcast: neither ERROR nor PLAYLIST_EXPANDED follows it.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(X + "STATUS"));
        assertSame(skeleton, slot(68));
    }
}
