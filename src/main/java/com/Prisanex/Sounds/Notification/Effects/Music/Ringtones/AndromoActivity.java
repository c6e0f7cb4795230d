package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: it sets the layout through setContentView(), makes the layout's
 * Toolbar the action bar, hands the toolbar's colours to onToolbarSwatchReady, and calls
 * onDelayedAdLoad a while after the screen is created.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Three seconds between onCreate and onDelayedAdLoad.
     */
    static final long AD_LOAD_DELAY_MILLIS = 3000L;

    /**
     * Tied to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    private Toolbar toolbar;

    /** Sets the screen's layout; it holds a Toolbar with the id toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    /** True: the layout's Toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen has a parent screen to go up to. */
    protected abstract boolean isParentReachable();

    /** True for a screen that shows the details of an item of another screen. */
    protected abstract boolean isDetailActivity();

    /** The class names, relative to the package, of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /** True: the window's status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findViewById below, which finds the toolbar only once the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id is tolerated: the screen then has no toolbar action
            // bar, no swatch callback and no icon tinting.
            if (toolbar != null) {
                setActionBar(toolbar);
                // Up is shown for a detail screen or a screen with a parent, and goes back to it
                getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }

        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * By now the subclass has built all its views, so the toolbar's colours are handed on: its
     * background colour as the swatch (-1 if it isn't a plain colour) and the colour of its text
     * as the secondary colour, so controls drawn like the toolbar are as readable as it is.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int swatch = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            // setStatusBarColor exists from API 21; older systems keep their own status bar
            // colour.
            if (getHandleCustomWindowColor() && (swatch != -1) && (Build.VERSION.SDK_INT >= 21)) {
                getWindow().setStatusBarColor(swatch);
            }
            onToolbarSwatchReady(swatch, getToolbarTextColor());
        }
    }

    /**
     * Called once the toolbar's colours are known.
     * @param swatch The toolbar's colour, or -1 if there isn't one.
     * @param secondary The colour to draw on it, or -1 if there isn't one.
     */
    protected void onToolbarSwatchReady(int swatch, int secondary) {
    }

    /** Sets the title that the toolbar shows. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu that the subclass filled with inflater: the items' icons are drawn
     * in the toolbar's text colour, so they read on the toolbar, unless keepIconColors.
     * @return True, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if ((toolbar != null) && !keepIconColors) {
            int color = getToolbarTextColor();
            for (int n = 0; n < menu.size(); n++) {
                Drawable icon = menu.getItem(n).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own state, so the filter doesn't tint every
                    // other use of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private int getToolbarTextColor() {
        // Read from the toolbar's own context, so a theme set on the toolbar, not the screen's,
        // decides the colour. Only called with a toolbar, which is null without one.
        return ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only where it was shown; any other item goes to the default handling.
        if ((item.getItemId() == android.R.id.home) && (isDetailActivity() || isParentReachable())) {
            // Finishing instead of starting the parent brings back the screen beneath this one in
            // the stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called a while after the screen is created, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /** What the screen keeps across a configuration change; null by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending call, so a screen closed within the delay never gets
        // onDelayedAdLoad.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
