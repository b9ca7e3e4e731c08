package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoDialogCallback implements LiveStreamInfoTask.DialogCallback {

    final Audio238748 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio238748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 result) {
      owner.showTrackInfo(item, result);
    }

    @Override
    public final void onHtmlReceived(String html, int responseCode) {
      // Only codes -3 and -1 keep the page in owner.lastBadHtml. Every other code leaves it
      // unchanged.
      switch (responseCode) {
        case -3:
        case -1:
          owner.lastBadHtml = html;
          break;
      }
    }
}
