package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795StreamInfoCallback
  implements LiveStreamInfoTask.DialogCallback
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795StreamInfoCallback(Audio242795 paramAudio242795, AudioItem paramAudioItem)
  {
    outer = paramAudio242795;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    outer.showTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message; every other code is ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    outer.lastFailedStream = paramString;
  }
}
