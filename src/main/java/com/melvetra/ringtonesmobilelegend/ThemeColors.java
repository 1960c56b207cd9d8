package com.melvetra.ringtonesmobilelegend;

import android.app.Activity;
import android.content.Context;

/**
 * The app's theme colour and the name that goes with it.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The name a share gives when no track is known: the title of the screen (an Activity) that
     * wears the colour.
     */
    public static CharSequence getColorName(Context context, int color) {
        // The context must be an Activity, or the cast throws ClassCastException.
        return ((Activity) context).getTitle();
    }

    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
