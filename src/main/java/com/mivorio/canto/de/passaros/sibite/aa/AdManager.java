package com.mivorio.canto.de.passaros.sibite.aa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN. The screens hand their ad frame (R.id.contentAdLayout) to an ad service through this
 * class. That service is not part of this project and is not rebuilt: this plain stand-in shows
 * no ad and leaves the frame empty, so the screens run without it.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into adLayout; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would let the next load fetch a fresh ad after the screen restarts; the stand-in keeps
     * nothing to refresh.
     */
    public static void refresh() {
    }
}
