package com.mivorio.canto.de.passaros.sibite.aa;

final class LiveStreamInfoListener implements LiveStreamInfoTask.DialogCallback {
    final Audio238743 outer;
    final AudioItem item;

    LiveStreamInfoListener(Audio238743 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the stream's URL on the outer object; every other code is
        // dropped.
        switch (code) {
            case -3:
            case -1:
                this.outer.lastFailedStream = url;
                return;
            default:
                return;
        }
    }
}
