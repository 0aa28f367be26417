// Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g):
// b(item) shows the refresh spinner (the app's layout action_progress) as the item's action view,
// a(item) removes it.
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev295341.app391346.R;

public class g {
    public static void b(MenuItem item) {
        item.setActionView(R.layout.action_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
