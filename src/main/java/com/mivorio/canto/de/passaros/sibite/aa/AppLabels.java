package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;

/**
 * The app's name as shown in share texts ("Listening to ..." when no track text is at hand).
 */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource of the app's label.
     */
    public static int getLabelId(Context context) {
        int labelId = context.getApplicationInfo().labelRes;
        return labelId != 0 ? labelId : R.string.app_name;
    }

    /**
     * The text of the label resource labelId.
     */
    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
