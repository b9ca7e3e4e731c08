package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * How the screens play their tracks. AudioService streams every remote track, so STREAM is the
 * only type.
 */
public enum PlayerType {
    STREAM
}
