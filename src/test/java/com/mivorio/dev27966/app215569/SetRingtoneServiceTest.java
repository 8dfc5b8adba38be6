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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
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
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        setSound(new AudioItem("tone.wav", "Tone", null, AudioItem.TrackType.ASSET), "Audio20965", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(P + "RINGTONE_SET"), broadcasts);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", String.valueOf(uri));
        ContentValues row = MediaProvider.row(uri);
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("tone.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try (InputStream asset = context.getAssets().open("Audio20965/tone.wav")) {
            assertArrayEquals(asset.readAllBytes(), written.toByteArray());
        }
    }

    @Test
    public void trackWithNoFileSendsError() {
        setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET), "Audio20965", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(P + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(0, MediaProvider.rows.size());
    }
}
