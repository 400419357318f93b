package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the audio screens' controls bar: colour attributes, the toolbar theme
 * overlay and its text colours.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // If the theme lacks the attribute, the fresh TypedValue stays untouched and this returns
        // 0.
        return value.data;
    }

    /** The resource id an attribute points to, 0 if it is not set. */
    static int getResourceIdAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        // The array is recycled after the read and must not be used afterwards.
        a.recycle();
        return id;
    }

    static Context createThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context themeContext) {
        // Zero is returned when the theme context does not define the primary text colour.
        return getTextColor(themeContext, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context themeContext, int fallback) {
        return getTextColor(themeContext, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context themeContext, int attr, int fallback) {
        TypedArray a = themeContext.obtainStyledAttributes(new int[] {attr});
        // The fallback is returned when the theme context does not define the attribute.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
