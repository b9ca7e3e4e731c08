package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * The figures of a live stream's server, as a SHOUTcast v1 server gives them on its /7.html
 * status page: current listeners, status, peak, max and unique listeners, bitrate, song title.
 * A status other than 0 means the stream is up.
 */
public class TrackInfo2 {
    // Stands for "no figures"; the screens compare against it by reference
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
