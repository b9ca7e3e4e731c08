/*
 * Relays a live-stream info lookup back to Audio238715. A result goes straight to showTrackInfo
 * with the stored item, while an error may record the failing URL.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238715StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
    final Audio238715 owner;
    final AudioItem item;

    Audio238715StreamInfoCallback(final Audio238715 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        // The item captured at construction is passed along, since the result itself is not tied
        // to one.
        this.owner.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -1 and -3 keep the returned string in lastFailedStream; any other error is ignored.
        switch (code) {
            case -1:
            case -3: {
                this.owner.lastFailedStream = url;
            }
        }
    }
}
