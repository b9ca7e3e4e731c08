package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238748StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {

    final Audio238748 owner;
    final AudioItem item;

    Audio238748StreamInfoCallback(Audio238748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
      owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the stream URL in owner.lastFailedStream. Every other code leaves
      // it unchanged.
      switch (code) {
        case -3:
        case -1:
          owner.lastFailedStream = url;
          break;
      }
    }
}
