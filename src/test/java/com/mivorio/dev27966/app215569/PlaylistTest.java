/*
 * Checks the Playlist model on lists built from parallel arrays. It covers how track types set an
 * item's asset, stream and download flags, lookups by index and URI, and a parcel round trip of
 * one item. It also checks how advance and previous move the current index under each repeat and
 * shuffle mode. Each test builds its own lists with fixedList, so no state is shared between them.
 */
package com.mivorio.dev27966.app215569;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count tracks in a fixed layout the tests rely on: index 0 is a bare asset name, index
     * 1 a live stream, and the rest downloadable URLs.
     */
    private static Playlist fixedList(int count) {
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i == 0 ? "intro.mp3" : "http://127.0.0.1/t" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "about " + i;
            types[i] = i == 0 ? "asset" : i == 1 ? "live_stream" : "downloadable";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.name = "Audio20965/playlist_215569_27966_20965";
        Playlist.PlaylistExpander withTracks = expander.addTracks(files, titles, descriptions, types);
        // expandMode and id are set on the expander that addTracks returned, before build.
        withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withTracks.id = "Audio20965";
        return withTracks.build();
    }

    @Test
    public void fixedListFromArrays() {
        Playlist playlist = fixedList(3);
        assertEquals(3, playlist.size());
        assertEquals("Audio20965/playlist_215569_27966_20965", playlist.folder);
        assertEquals(0, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0), stream = playlist.getItem(1), remote = playlist.getItem(2);
        assertTrue(asset.isAsset() && !asset.shouldShareUri() && !asset.type.isLiveStream());
        assertTrue(stream.type.isLiveStream() && !stream.isDownloadable() && stream.shouldShareUri());
        assertTrue(remote.isDownloadable() && remote.shouldShareUri());
        assertEquals(2, playlist.indexOf("http://127.0.0.1/t2.mp3"));
        // An item not in the list gives -1, and an index past the end gives null rather than
        // throwing.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertNull(playlist.getItem(3));
        // Two lists built from the same arrays count as the same; a list with a fourth track does
        // not.
        assertTrue(playlist.isSameAs(fixedList(3)));
        assertFalse(playlist.isSameAs(fixedList(4)));

        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(copy, remote));
        assertEquals(AudioItem.TrackType.DOWNLOADABLE, copy.type);
        assertEquals("about 2", copy.description);
    }

    @Test
    public void repeatRules() {
        Playlist playlist = fixedList(3);
        playlist.setCurrentIndex(2);
        // At the last track with repeat off, a completed track neither moves nor wraps.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track when it completes, yet a MANUAL advance still moves on,
        // and previous at index 0 still fails.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 lands on 2, and advance from 2 lands on 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleRules() {
        Playlist playlist = fixedList(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling while index 7 is current gives an order that the unshuffled list does not
        // share.
        playlist.shuffle();
        Playlist other = fixedList(20);
        assertFalse(other.hasSameOrder(playlist));
        assertTrue(playlist.hasSameOrder(playlist));

        // one pass visits every track once, starting after the current one
        boolean[] seen = new boolean[20];
        seen[7] = true;
        // Nineteen manual advances must visit each of the other nineteen tracks exactly once.
        for (int i = 1; i < 20; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertFalse(seen[playlist.getCurrentIndex()]);
            seen[playlist.getCurrentIndex()] = true;
        }
        int last = playlist.getCurrentIndex();
        // Past the end of the pass with repeat off, advance fails; previous followed by advance
        // returns to the same last track.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the next pass starts again at track 7, the one that was current when the
        // list was shuffled.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(7, playlist.getCurrentIndex());
    }
}
