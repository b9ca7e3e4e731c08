package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme. A theme found through an attribute (such
 * as toolbar_theme) is opened with getThemedContext and then read with getTextColor and
 * getInactiveColor.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the attribute holds in the context's theme, or 0 when it holds none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id (a style or theme) the attribute points at, or 0 when it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context seen through the given theme, to read that theme's colours.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour: the colour of active controls.
     */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour: the colour of controls that are off, or fallback when the
     * theme has none.
     */
    public static int getInactiveColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
