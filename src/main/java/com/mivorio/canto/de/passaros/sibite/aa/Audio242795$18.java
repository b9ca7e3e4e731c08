package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795$18
  implements Runnable
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795$18(Audio242795 paramAudio242795, AudioItem paramAudioItem)
  {
    outer = paramAudio242795;
    item = paramAudioItem;
  }

  /**
   * Fills the fields without any track info. Unlike the callback, it refreshes before setting
   * them.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.refreshTrackInfo();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoLocation = item.location;
    outer.updateTrackInfoViews();
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
