/*
 * Playlist states, stored by name, so renaming a constant leaves an earlier stored name matching
 * none.
 */
package com.syribex.lmajared7;

/**
 * What Audio513432_PlaylistManager last did with the playlist; kept by name in its preferences.
 */
public enum PlaylistStatus
{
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
