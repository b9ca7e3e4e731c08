package com.mivorio.canto.de.passaros.sibite.aa;

final class LiveStreamInfoListener implements LiveStreamInfoTask.DialogCallback {
    final Audio238743 outer;
    final AudioItem val$item;

    LiveStreamInfoListener(Audio238743 audio238743, AudioItem audioItem) {
        this.outer = audio238743;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.outer.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String pageHtml, int errorType) {
        // Only error types -3 and -1 keep the page HTML on the outer object; every other value is
        // dropped.
        switch (errorType) {
            case -3:
            case -1:
                this.outer.lastPageHtml = pageHtml;
                return;
            default:
                return;
        }
    }
}
