package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours from themes: a theme named by an attribute of the screen's theme, and its text
 * colours.
 */
public class ThemeAttributes {
    /** The resource id the attribute names in the context's theme, or 0 for none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getAltColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallbackColor;
        }
        return value.resourceId != 0
                ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor()
                : value.data;
    }
}
