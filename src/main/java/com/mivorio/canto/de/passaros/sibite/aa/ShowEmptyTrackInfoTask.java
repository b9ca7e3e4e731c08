/*
 * Shows the track info dialog for an item without any looked-up tags: the progress dialog is
 * removed, the owner's fields take the item's title and description with the other four blank,
 * then the dialog opens.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class ShowEmptyTrackInfoTask implements Runnable {

    final Audio238748 owner;
    final AudioItem item;

    ShowEmptyTrackInfoTask(Audio238748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
      // Same steps as a received result with null info.
      owner.removeDialog(Audio238748.DIALOG_PROGRESS);
      owner.clearPendingTrackInfo();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.showDialog(Audio238748.DIALOG_TRACK_INFO);
    }

}
