package com.melvetra.ringtonesmobilelegend;

import android.content.Context;

/**
 * The app's theme colour and its printable name.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static String getColorName(Context context, int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
