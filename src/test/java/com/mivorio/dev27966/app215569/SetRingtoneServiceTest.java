/*
 * Runs SetRingtoneService on one intent at a time against a small provider registered under the
 * media store's authority. The provider records each inserted row and returns a URI ending in the
 * row's number. Before each run, the test binds an output stream to the URI the next insert will
 * get, so the bytes the service copies into the new row can be compared with the source file.
 * Afterwards it checks the broadcasts, the default sound RingtoneManager reports for each type,
 * and the flags and folder stored in each row.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev27966.app215569.SetRingtoneService.";

    /** The media store as far as the service uses it: a row for each insert, and the row's type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test see the same rows;
         * setUp clears it.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids start at 1: the first insert returns ".../1", which is why row subtracts one
            // to find the entry.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type the service put in the row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        static ContentValues row(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        MediaProvider.rows.clear();
        // Registered under the media store's authority so the service's inserts into the external
        // audio URI reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Runs the service as the screens start it; returns what it wrote to the media store's next row. */
    private byte[] setSound(String uri, AudioItem.TrackType trackType, int type) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The next insert will be row rows.size() + 1, for example row(1) before any insert, so
        // binding that URI in advance catches whatever the service writes after inserting.
        shadowOf(context.getContentResolver()).registerOutputStream(row(MediaProvider.rows.size() + 1), written);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", null, trackType));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio20965");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Runs onCreate and then onHandleIntent on the test thread; idling the main looper
        // afterwards delivers the local broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return written.toByteArray();
    }

    private static Uri row(int id) {
        // Builds the URI that insert returns for a row id when the service inserts into the
        // external audio table.
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    @Test
    public void assetDownloadAndCachedFileBecomeTheDefaultSounds() throws Exception {
        // The expected bytes are read from the project's stub media files.
        byte[] tone = Files.readAllBytes(Paths.get("stubs/media/tone.wav"));
        byte[] tone2 = Files.readAllBytes(Paths.get("stubs/media/tone2.wav"));
        // A cache with no context; its directory and paths still serve for writing one file by
        // hand.
        AudioCacheMap cache = new AudioCacheMap(null);
        try (MediaHost host = MediaHost.start(0)) {
            assertArrayEquals(tone, setSound("tone.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE));
            assertArrayEquals(tone2, setSound(host.url("tone2.wav"), AudioItem.TrackType.DOWNLOADABLE, RingtoneManager.TYPE_NOTIFICATION));
            // only the cache has this one
            String gone = host.url("gone.wav");
            // Records a path and the downloaded flag for a URL the host does not serve, then
            // writes the tone there, so the service can only get this sound from the cache.
            cache.setPath(gone, cache.createPath(gone));
            cache.setDownloaded(gone, true);
            new File(cache.getDirectory()).mkdirs();
            Files.write(Paths.get(cache.getPath(gone)), tone);
            // Registered under the name the service looks up; the finally block removes it so no
            // other test sees this cache.
            AudioCacheService.registerCache("audio_cache.dat", cache);
            assertArrayEquals(tone, setSound(gone, AudioItem.TrackType.DOWNLOADABLE, RingtoneManager.TYPE_ALARM));
            new File(cache.getPath(gone)).delete();
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        assertEquals(Collections.nCopies(3, P + "RINGTONE_SET"), broadcasts);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        // Row i+1 belongs to run i: it became the default for that type, has its type's flag set
        // and sits in that type's folder.
        for (int i = 0; i < 3; i++) {
            assertEquals(row(i + 1), RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            ContentValues values = MediaProvider.row(row(i + 1));
            assertEquals(true, values.getAsBoolean(columns[i]));
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        }
        // The display name is taken from the last part of the download URL.
        assertEquals("tone2.wav", MediaProvider.row(row(2)).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void trackWhoseFileCannotBeHadSendsError() {
        try (MediaHost host = MediaHost.start(0)) {
            // An asset that does not exist, then a URL the host has no file for.
            setSound("missing.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE);
            setSound(host.url("missing.wav"), AudioItem.TrackType.DOWNLOADABLE, RingtoneManager.TYPE_RINGTONE);
        }

        // Each failure broadcasts ERROR, sets no default and inserts no row, so the service gives
        // up before touching the media store.
        assertEquals(Collections.nCopies(2, P + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, MediaProvider.rows.size());
    }
}
