/*
 * Names each stage of loading, expanding and saving a playlist, each with its own error and
 * cancelled state, plus fresh, stale and not-found outcomes of a load.
 */
package com.telvora.app;

/**
 * The states of the playlist manager, stored by name so that other components can read them.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the age asked for. */
    FRESH,
    /** Saved longer ago than the age asked for, or dated in the future. */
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
