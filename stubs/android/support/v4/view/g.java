package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the minified support-library class that the activity calls to run the refresh
 * item's spinner: b() shows the item's action view (the ProgressBar the menu declares), a() hides it.
 */
public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
