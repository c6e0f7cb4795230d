package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it is not rebuilt here, so no ad is loaded or shown and the
 * ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
