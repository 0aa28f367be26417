package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.util.TypedValue;

public class AppInfo {
    /** The theme's accent colour, or -1 when the theme has none. */
    public static int getDefaultValue(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                ? value.data : -1;
    }

    /** The app's name; the colour the callers pass plays no part in it. */
    public static String getName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
