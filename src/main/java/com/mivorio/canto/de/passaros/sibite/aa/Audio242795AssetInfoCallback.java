package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795AssetInfoCallback
  implements TrackInfoCallback
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795AssetInfoCallback(Audio242795 paramAudio242795, AudioItem paramAudioItem)
  {
    outer = paramAudio242795;
    item = paramAudioItem;
  }

  /**
   * A null track info leaves artist, album and year empty. showingTrackInfo is set before
   * dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      outer.trackInfoArtist = paramTrackInfo.artist;
      outer.trackInfoAlbum = paramTrackInfo.album;
      outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
