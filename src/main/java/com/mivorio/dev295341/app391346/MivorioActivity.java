package com.mivorio.dev295341.app391346;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: its layout comes from the {@link #setContentView()} hook, its action bar
 * leads Up to the first reachable parent in {@link #getParentClassNamesArray()}, and ads load
 * once the screen is shown.
 */
public abstract class MivorioActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has its views now. The toolbar has no image to take a swatch from.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Sets this screen's layout; called from onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens Up may lead to, first reachable first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once the screen is shown, when an ad may load without delaying the start. */
    public void onDelayedAdLoad() {
    }

    /** -1 means no colour: the toolbar has no swatch, the text colour comes from the theme. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** The screens' menus end here; show says whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ActivityHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {
        /**
         * True when the screen names a parent that this app declares. The theme name is that of
         * the screens the helper serves ("material" for all of them).
         */
        public boolean isParentReachable(Activity activity, String theme) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return null;
        }
    }
}
