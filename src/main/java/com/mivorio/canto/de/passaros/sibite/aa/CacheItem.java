package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * One entry of the audio cache: where the track's file is kept and how far it got.
 */
public class CacheItem {

    /**
     * The state of an entry, set by the downloads and by the screens as the track is played.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Name of the cached file inside the cache directory, empty while it has none. */
    public String fileName = "";
    /** True once the file was downloaded completely. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Bytes downloaded so far. */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
