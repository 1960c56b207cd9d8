package com.melvetra.ringtonesmobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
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
     * Returns the primary colour that the style resId sets.
     */
    public static TypedValue getThemeValue(Context context, int resId) {
        TypedArray array = context.obtainStyledAttributes(resId, new int[] {R.attr.colorPrimary});
        TypedValue value = new TypedValue();
        array.getValue(0, value);
        array.recycle();
        return value;
    }

    public static int valueToColor(TypedValue value) {
        return value.data;
    }

    public static int valueOrDefault(TypedValue value, int defaultColor) {
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : defaultColor;
    }
}
