/*
 * Runnable for a failed track-info lookup on Audio242795. It removes dialog 3, then shows a long
 * toast with the error string.
 */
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

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
