/*
 * Enumerates the stages of loading, expanding and saving a playlist, each with its own error or
 * cancelled outcome, plus UNKNOWN and STALE.
 */
package com.mivorio.dev27966.app215569;

/**
 * What a playlist manager last did with its playlist. The managers store it by name() in their
 * shared preferences, so other components can read it with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf throw for a name that is already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
