package com.mivorio.dev295341.app391346;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): it loads and shows nothing, and leaves the ad
 * container empty.
 */
public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
