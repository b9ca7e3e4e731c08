/*
 * Hands a live stream lookup result to Audio242796.showTrackInfo along with the item it was built
 * for; errors only record the URL, for some codes.
 */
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
        // The result goes on as received, without any check.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 record the URL. Every other code is ignored.
        switch (code) {
            case -1:
            case -3:
                audio.lastFailedStream = url;
                break;
        }
    }
}
