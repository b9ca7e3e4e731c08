package com.mivorio.canto.de.passaros.sibite.aa;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio238748 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio238748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      owner.removeDialog(3);
      owner.clearPendingTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null info still shows the dialog, with blank artist, album and year.
      if(info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }

}
