package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Receives the tags read by an AssetMetadataTask or RemoteInfoTask, on the main thread. The info
 * is null when the file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
