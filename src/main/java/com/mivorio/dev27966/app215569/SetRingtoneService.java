/*
 * Runs off the main thread as an IntentService. onHandleIntent reads the track, its asset folder
 * and the sound type from the extras. saveSound picks the public folder and media store flag for
 * that type, openTrack supplies the bytes from assets, the audio cache or a fresh download into
 * the app's cache directory, and copy writes them out. Only a non-null media store uri changes the
 * default sound; every other outcome, an IOException included, broadcasts the error action.
 */
package com.mivorio.dev27966.app215569;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Copies a track's file into the shared folder of a sound type, adds it to the media store as that
 * kind of sound and makes it the default one, then reports RINGTONE_SET or ERROR as a local
 * broadcast. The screens have already checked the storage, the track and the permissions.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev27966.app215569.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both actions go out only through LocalBroadcastManager, so only receivers registered there,
     * in this process, see them.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev27966.app215569.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev27966.app215569.SetRingtoneService.ERROR";
    /** the cache index every screen selects */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * IntentService's worker thread.
     */
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The caller must supply the item, because saveSound reads its uri and title without a
        // check.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action, so any path that misses the assignment below, whether a null
        // uri or an IOException, reports ERROR.
        String action = ACTION_ERROR;
        try
        {
            Uri uri = saveSound(item, folder, type);
            if (uri != null)
            {
                // Makes the new media store row the system default for the requested type; this
                // runs only when saveSound returned a row.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        }
        catch (IOException e)
        {
            // The failure is only logged; the broadcast below still goes out with ERROR.
            e.printStackTrace();
        }
        // Exactly one broadcast is sent per intent, and receivers tell success from failure by its
        // action alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * An asset is read from the playlist's folder, as the screens open it. Another track is read from
     * its downloaded file in the cache, or else downloaded into download first.
     */
    private InputStream openTrack(AudioItem item, String folder, File download) throws IOException
    {
        // The asset path joins the folder and the item's uri, so folder "music" and uri "a.mp3"
        // give "music/a.mp3".
        if (item.isAsset())
        {
            return getAssets().open(folder + "/" + item.uri);
        }
        // The cache index may not be registered, in which case findCache returns null and the
        // track is downloaded.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri))
        {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // The listener asks for an 8 KB buffer and ignores the progress and total size it is
        // given.
        FileFetcher.fetch(item.uri, download, "audio/*", Collections.singletonList("text/html"), new FileFetcher.ProgressListener()
        {
            @Override
            public int getBufferSize()
            {
                return 8192;
            }

            @Override
            public boolean onProgress(long progressBytes)
            {
                return false;
            }

            @Override
            public void setTotalBytes(long totalBytes)
            {
            }
        });
        // The stream reads the file that was just fetched; saveSound deletes that file after
        // closing the stream.
        return new FileInputStream(download);
    }

    /**
     * Copies the track into Ringtones, Notifications or Alarms and adds the copy to the media store
     * marked as that kind of sound.
     *
     * @return the copy's media store uri, or null if the media store did not take it
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException
    {
        // The ringtone folder and flag are the defaults, so any type other than notification or
        // alarm, an unknown one included, is saved as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The last segment of the uri, e.g. "song.mp3" from ".../tracks/song.mp3", names the
        // download and the public copy, and it is used to guess the MIME type.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an unknown extension, and the column is then
        // stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(column, true);
        ContentResolver resolver = getContentResolver();
        // The download target lives in the app's cache directory and is only written when
        // openTrack has to fetch the track.
        File download = new File(getCacheDir(), fileName);
        // The stream is opened before either branch, so both branches share the finally below that
        // closes it and removes the download.
        InputStream in = openTrack(item, folder, download);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Android 10 the media store places the file by its folder and name, and the
                // app writes it through the new uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When insert returns null, nothing is written and null is returned, which
                // onHandleIntent reports as ERROR; copy closes the output stream.
                if (uri != null) copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Android 10 the file is written straight to the shared folder by path. mkdirs'
            // result is not checked, because a folder that can't be made makes the
            // FileOutputStream throw.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            // DATA gives the media store the path, and getContentUriForPath picks the internal or
            // external audio table from it.
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // The media store keeps one row a path, so a copy set before is replaced.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            return resolver.insert(collection, values);
        }
        finally
        {
            // This runs even when copy or insert throws, so the source is closed and no fetched
            // download stays in the cache directory; deleting a file that was never created just
            // returns false.
            in.close();
            download.delete();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and always closes out, even on failure; in is
     * left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }
}
