package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242795InfoErrorToast
  implements Runnable
{
  final Audio242795 outer;

  Audio242795InfoErrorToast(Audio242795 outer)
  {
    this.outer = outer;
  }

  /**
   * The toast length 1 is Toast.LENGTH_LONG.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
