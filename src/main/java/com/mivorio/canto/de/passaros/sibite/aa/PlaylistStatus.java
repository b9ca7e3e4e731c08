package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Status of the load, expand and save work of an Audio&lt;N&gt;_PlaylistManager. The managers store
 * its name() in their preferences and send it in their broadcasts; the screens read it back with
 * valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    FRESH,
    STALE,
    NOT_FOUND,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
