/*
 * Holds one playlist track's uri, text and kind, and carries it through saved state and intents as
 * a Parcelable. Identity is by uri alone: isSameAs and areSame compare uri strings. An item whose
 * uri is null matches nothing, not even itself, so empty() works as a "no track" marker. The
 * parcel holds seven strings in a fixed order, with the type written as its constant name, and
 * CREATOR reads them back in that same order.
 */
package com.mivorio.dev27966.app215569;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is parcelled into saved instance state and into the intents of
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the screens' *_track_types arrays as the constant's name in
     * lower case: "asset", "downloadable", "live_stream" or "feed".
     */
    public enum TrackType {
        /** a file under the playlist's folder in the app's assets */
        ASSET,
        /** a file at a remote uri, which can be streamed or downloaded into the cache */
        DOWNLOADABLE,
        /** a live (SHOUTcast) stream */
        LIVE_STREAM,
        /** an RSS feed, which a playlist expander replaces with the feed's episodes */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Trims and upper-cases with Locale.US, so a token such as " live_stream " gives
         * LIVE_STREAM whatever the device locale. An unknown token makes valueOf throw
         * IllegalArgumentException.
         */
        static TrackType parse(String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    String uri;
    String title;
    String description;
    TrackType type;
    /** share-text details, "title (album, artist, year)" */
    String album;
    String artist;
    String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return an item with no uri, which is the same as no other item
     */
    static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * False whenever either item is null or a has no uri.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == TrackType.DOWNLOADABLE;
    }

    /**
     * @return true if the uri means something outside this app, so share text may carry it
     */
    boolean shouldShareUri() {
        return type != null && !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // A null type is written as a null string, which createFromParcel turns back into a null
        // type instead of passing it to valueOf.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // These three reads must stay in step with the first three writes, so any reordering
            // in writeToParcel has to be mirrored here.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            String type = source.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
