package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795$17
  implements TrackInfoCallback
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795$17(Audio242795 paramAudio242795, AudioItem paramAudioItem)
  {
    outer = paramAudio242795;
    item = paramAudioItem;
  }

  /**
   * A null track info leaves artist, album and genre empty. trackInfoReady is set before the
   * refresh and before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.infoTitle = item.title;
    if (paramTrackInfo != null)
    {
      outer.infoArtist = paramTrackInfo.artist;
      outer.infoAlbum = paramTrackInfo.album;
      outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoLocation = item.location;
    outer.updateTrackInfoViews();
    outer.trackInfoReady = true;
    outer.refreshTrackInfo();
    outer.showDialog(2);
  }
}
