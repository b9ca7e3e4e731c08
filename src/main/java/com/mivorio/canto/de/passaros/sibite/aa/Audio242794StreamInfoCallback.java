package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242794StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
    final Audio242794 audio;
    final AudioItem item;

    Audio242794StreamInfoCallback(Audio242794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // Passes the chosen track to Audio242794 together with the item this callback was made
        // for.
        this.audio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // The URL is kept only when code is -1 or -3; any other code leaves lastFailedStream unchanged.
        if (code != -1 && code != -3) return;
        audio.lastFailedStream = url;
    }
}
