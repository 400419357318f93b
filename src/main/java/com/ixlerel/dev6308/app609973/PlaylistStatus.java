package com.ixlerel.dev6308.app609973;

/**
 * Status of the playlist managers' last job. The names are stored in preferences and sent in
 * broadcasts, then read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf throw on stored or broadcast names.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
