/*
 * Stream-info callback that passes a result to showTrackInfo. On error code -3 or -1 it records
 * the URL in lastFailedStream, and it ignores every other code.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242769StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
    final Audio242769 audio;

    final AudioItem item;

    Audio242769StreamInfoCallback(Audio242769 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastFailedStream = url;
        }
    }
}
