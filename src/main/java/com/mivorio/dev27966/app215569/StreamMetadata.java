/*
 * Parses six integer fields and keeps the seventh, untouched, as the song title; one shared
 * all-zero instance is handed out after failures.
 */
package com.mivorio.dev27966.app215569;

/**
 * The statistics of a live stream, from the status line of its SHOUTcast server's /7.html:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. A nonzero status means the source is online.
 */
final class StreamMetadata {
    /**
     * Built from constant zeros, so creating it can't throw while the class initializes.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new String[] { "0", "0", "0", "0", "0", "0", "" });

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /** Takes the seven values of the status line; a number that does not parse throws NumberFormatException. */
    StreamMetadata(String[] values) {
        // Each number is trimmed before parsing, so " 12" gives 12, but the title at index 6 keeps
        // its spaces.
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6];
    }

    /** The shared instance that means "no metadata"; callers compare it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
