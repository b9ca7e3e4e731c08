/*
 * Callback that copies the track info for one AudioItem into fields on its owner and opens the
 * track info dialog. Title and description always come from the item, while artist, album and year
 * come from the info or are blanked when it is null.
 */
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
      // The progress dialog is removed before the track info dialog is shown.
      owner.removeDialog(Audio238748.DIALOG_PROGRESS);
      owner.clearPendingTrackInfo();
      owner.trackInfoTitle = item.title;
      if(info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared here, so no earlier stream value is shown for this
      // item.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.showDialog(Audio238748.DIALOG_TRACK_INFO);
    }

}
