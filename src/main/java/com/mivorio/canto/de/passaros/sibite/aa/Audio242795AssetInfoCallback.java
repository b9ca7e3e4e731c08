/*
 * Handles a TrackInfo lookup answer for one AudioItem on Audio242795. It drops dialog 3 and clears
 * the old info. It then copies title and description from the item and artist, album and year from
 * the lookup, and finally shows dialog 2.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795AssetInfoCallback
  implements TrackInfoCallback
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795AssetInfoCallback(Audio242795 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * A null track info leaves artist, album and year empty. showingTrackInfo is set before
   * dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // This runs only after all six trackInfo fields have been assigned for this item.
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
