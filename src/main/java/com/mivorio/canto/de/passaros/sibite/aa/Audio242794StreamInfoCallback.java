package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242794StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
    final Audio242794 this$0;
    final AudioItem item;

    Audio242794StreamInfoCallback(Audio242794 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // Passes the chosen track to Audio242794 together with the item this callback was made
        // for.
        this.this$0.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String input, int which) {
        // Input is kept only when which is -1 or -3; any other value leaves lastFailedStream unchanged.
        if (which != -1 && which != -3) return;
        this$0.lastFailedStream = input;
    }
}
