package com.mivorio.dev27966.app215569;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks one screen shows and the player service plays, with the current index and the
 * repeat and shuffle modes. A PlaylistExpander builds one; a PlaylistLoader saves it as JSON and
 * reads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the list moves on: a MANUAL next leaves a track repeated with ONE_TRACK, a COMPLETED
     * one plays it again.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** the screen's class name; sent as extra.PLAYLIST_ID */
    String id;
    /** "Audio209xx/playlist_..." */
    String name;
    /** the folder of the ASSET tracks in the app's assets: the name */
    String folder;
    /** channel details, carried over when the list is expanded again */
    String description;
    String artwork;
    String author;
    String category;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** the player's state when the screen last synced with AudioService; kept under "playerState" */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** when the tracks were put together, in epoch ms; the managers' staleness check uses it */
    long timestamp;

    private final List<AudioItem> items;
    private int currentIndex;
    /** the item indexes in shuffled play order */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * @return true if the screen's tracks hold a feed, so the list is built by its
     * PlaylistManager rather than in place
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared with the player service without locks, so they are compared and
     * handed over on the main thread only.
     */
    static void checkConsistency() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("playlists are synced on the main thread");
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true for the same list: the same id and the same tracks in the same order
     */
    boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean isIdentical(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track.
     */
    void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps a completed track current;
     * ALL_TRACKS goes from the last track back to the first.
     * @return false at the end of the list, where the index stays
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS goes from the first to the last.
     * @return false at the start of the list, where the index stays
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from tracks given as the screens' four index-aligned arrays. build() also
     * expands each FEED track into the feed's episodes, fetched over HTTP; a screen whose tracks
     * hold a feed leaves that to its PlaylistManager.
     */
    static class PlaylistExpander {
        String id;
        String name;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        String artwork;
        String author;
        String category;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /** the feed being read, so that cancel() can break off the fetch */
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when a feed could not be read
         */
        Playlist build() {
            setState(PlaylistLoader.LoadState.RUNNING);
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem track : tracks) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (track.type == AudioItem.TrackType.FEED) {
                        items.addAll(readFeed(track.uri));
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoadState.FAILED);
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.timestamp = System.currentTimeMillis();
            setState(PlaylistLoader.LoadState.DONE);
            return playlist;
        }

        /**
         * @return the episodes of an RSS feed: each item with an enclosure, in feed order
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            this.connection = connection;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.DOWNLOADABLE);
                        } else if (episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        private synchronized void setState(PlaylistLoader.LoadState state) {
            if (this.state != PlaylistLoader.LoadState.CANCELLED) {
                this.state = state;
            }
        }

        synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files directory.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** set to CANCELLED by the managers from the main thread */
        volatile LoadState state = LoadState.PENDING;
        /** the loaded playlist's timestamp */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name().toLowerCase(Locale.US))
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("timestamp", playlist.timestamp)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.parse(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.timestamp = json.getLong("timestamp");
            return playlist;
        }
    }
}
