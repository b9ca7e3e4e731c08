/*
 * Relays a LiveStreamInfoTask outcome for one AudioItem to Audio242795. A result goes to
 * showTrackInfo with the item, and an error may record the failing URL.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242795StreamInfoCallback
  implements LiveStreamInfoTask.DialogCallback
{
  final Audio242795 outer;
  final AudioItem item;

  Audio242795StreamInfoCallback(Audio242795 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL; every other code is ignored.
    if ((code != -3) && (code != -1))
      return;
    outer.lastFailedStream = url;
  }
}
