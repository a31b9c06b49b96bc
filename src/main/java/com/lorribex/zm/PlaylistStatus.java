/*
 * Names are persisted, so renaming or removing a constant affects values already stored in
 * preferences.
 */
package com.lorribex.zm;

/**
 * Status of a playlist manager. It is stored by name in the manager's shared preferences.
 */
public enum PlaylistStatus {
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
