/*
 * Runnable that shows dialog 2 for an AudioItem with no lookup. Title and description come from
 * the item, artist, album, year and shoutcast are blanked, and the views are updated before the
 * flag and the dialog.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795ShowOwnInfo
  implements Runnable
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795ShowOwnInfo(Audio242795 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Fills the fields without any track info.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
