package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Forwards the audio result for item to outer; on error, only codes -1 and -3 record the message.
 */
final class TrackInfoAudioCallback
        implements LiveStreamInfoTask.DialogCallback {
    final Audio242786 outer;
    final AudioItem item;

    TrackInfoAudioCallback(Audio242786 audio242786, AudioItem audioitem) {
        outer = audio242786;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 audioresult) {
        outer.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            default:
                return;
            case -3:
            case -1:
                break;
        }
        // Other error codes are ignored and leave lastFailedStream unchanged.
        outer.lastFailedStream = s;
    }
}
