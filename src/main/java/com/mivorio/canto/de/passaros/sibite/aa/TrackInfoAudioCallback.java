/*
 * Passes a stream info request's outcome to the outer Audio242786: a result is shown for the
 * stored item, and error codes -1 and -3 record the failed URL in lastFailedStream.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoAudioCallback
        implements LiveStreamInfoTask.DialogCallback {
    final Audio242786 outer;
    final AudioItem item;

    TrackInfoAudioCallback(Audio242786 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;
            case -3:
            case -1:
                break;
        }
        // Other error codes are ignored and leave lastFailedStream unchanged.
        outer.lastFailedStream = url;
    }
}
