/*
 * Runs the three info tasks on one input each and records every callback in order through one
 * listener that implements both callback interfaces. Each test waits for the background work with
 * get, then idles the main looper, since the results are posted there. Stream statistics come from
 * the media host and from a plain HTTP server. Tags of files come from metadata or exceptions
 * registered with Robolectric's metadata retriever shadow.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mediahost.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** Records what a task reports, in order. */
    static class Listener implements StreamInfoTask.ResultListener, TrackInfoListener {
        /**
         * One list for all three callbacks, so tests can check both what was reported and in what
         * order.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(StreamMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    @Test
    public void streamStatisticsFromTheServersStatusPage() throws Exception {
        // Keeping the live stream open and reading from it makes this connection the one listener
        // the status page counts.
        try (MediaHost host = MediaHost.start(0); InputStream live = new URL(host.url("live")).openStream()) {
            live.read(new byte[44]);
            Listener listener = new Listener();
            // get waits for the background work; the result callback is posted to the main looper,
            // which the idle call then runs.
            new StreamInfoTask(listener).execute(host.url("live")).get();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, listener.calls.size());
            StreamMetadata metadata = (StreamMetadata) listener.calls.get(0);
            assertEquals(1, metadata.currentListeners);
            assertEquals(1, metadata.status);
            assertEquals(1, metadata.peakListeners);
            assertEquals(MediaHost.MAX_LISTENERS, metadata.maxListeners);
            assertEquals(1, metadata.uniqueListeners);
            // 8000 bytes a second times 8 bits, divided by 1000, gives 64 kilobits a second.
            assertEquals(64, metadata.bitrate); // tone.wav: 8000 bytes a second
            assertEquals(MediaHost.LIVE_FILE, metadata.getSongTitle());
        }
    }

    @Test
    public void failedStreamReportsItsUriAndCodeThenNoMetadata() throws Exception {
        // a web server with no /7.html answers 404; once it is gone the stream cannot be reached
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path, the status page included, gets 404 with no body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Listener listener = new Listener();
        try {
            // First run: the server answers, but with 404, which the task reports as code -1.
            new StreamInfoTask(listener).execute(uri).get();
        } finally {
            server.stop(0);
        }
        // Second run, with the server stopped: the connection fails, which is reported as code -2.
        new StreamInfoTask(listener).execute(uri).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Each failure reports the error first and then the shared empty metadata, so two runs
        // give four calls.
        assertEquals(4, listener.calls.size());
        assertEquals(uri + " -1", listener.calls.get(0));
        assertSame(StreamMetadata.empty(), listener.calls.get(1));
        assertEquals(uri + " -2", listener.calls.get(2));
        assertSame(StreamMetadata.empty(), listener.calls.get(3));
    }

    @Test
    public void tagsOfAnAssetFile() throws Exception {
        // A real temporary file gives the asset descriptor an open file descriptor to wrap.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // Built from the same descriptor, offset and length as the asset descriptor, so the shadow
        // retriever finds these tags when the task reads from it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Listener listener = new Listener();
        new AssetInfoTask(listener).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) listener.calls.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void tagsOfARemoteFileThatCannotBeReadAreNull() throws Exception {
        String broken = "http://127.0.0.1/page.html";
        // Setting this URI as a data source now throws IllegalArgumentException, which the task
        // turns into a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        Listener listener = new Listener();
        new RemoteInfoTask(listener).execute(broken).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(listener.calls.get(0));
    }
}
