package com.mivorio.canto.de.passaros.sibite.aa;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps the running lookup under this type, so it can
 * cancel it whatever kind it is; the result reaches the lookup's callback on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
