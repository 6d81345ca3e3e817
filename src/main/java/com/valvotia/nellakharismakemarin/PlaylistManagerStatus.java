package com.valvotia.nellakharismakemarin;

/**
 * The state of a playlist manager, kept in its preferences by name.
 */
public enum PlaylistManagerStatus {
    /**
     * Values are stored by name, so renaming a constant makes stored values unreadable, while
     * reordering is harmless.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
