package com.melvetra.ringtonesmobilelegend;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static int getThemeResId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int id = array.getResourceId(0, 0);
        array.recycle();
        return id;
    }

    /**
     * Returns the style resId as a theme of its own, e.g. the toolbar theme.
     */
    public static Resources.Theme getThemeValue(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(resId, true);
        return theme;
    }

    /**
     * Returns the theme's primary text colour.
     */
    public static int valueToColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * Returns the theme's secondary text colour, or defaultColor when it sets none.
     */
    public static int valueOrDefault(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
