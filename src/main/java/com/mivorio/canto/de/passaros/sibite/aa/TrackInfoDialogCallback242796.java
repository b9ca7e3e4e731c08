package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoDialogCallback242796 implements LiveStreamInfoTask.DialogCallback {
    final Audio242796 audio;
    final AudioItem item;

    TrackInfoDialogCallback242796(Audio242796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -1 and -3 record the message. Every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
                audio.lastFailedStream = errorMessage;
                break;
        }
    }
}
