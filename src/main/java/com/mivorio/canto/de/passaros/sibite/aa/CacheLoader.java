package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * What the audio cache service lets its clients change on an entry, keyed by the track's source
 * uri.
 */
public interface CacheLoader {

    void updateProgress(String key, int progress);

    void updateStatus(String key, CacheItem.CacheState status);

    void setDownloadFlag(String key, boolean flag);

    /**
     * Told of every status change of an entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
