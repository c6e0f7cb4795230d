package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent screen to go up to.
 */
public class ParentChecker {
    /**
     * True when the activity's getParentClassNamesArray() names a class other than its own that
     * the app declares as an activity. The style names how the screen navigates ("material": the
     * toolbar's up arrow); every style goes up to the same parent.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
        String[] classNames = activity.getParentClassNamesArray();
        // Parent names are relative to the app's package: "Main" is looked up as the package name
        // plus ".Main".
        String prefix = activity.getPackageName() + ".";
        String ownName = activity.getClass().getName();
        PackageManager packageManager = activity.getPackageManager();
        for (String className : classNames) {
            String fullName = prefix + className;
            // A screen that lists itself as its parent does not count.
            if (fullName.equals(ownName)) {
                continue;
            }

            try {
                // Throws NameNotFoundException for a class this app does not declare as an
                // activity. The first declared one is enough.
                packageManager.getActivityInfo(new ComponentName(activity.getPackageName(), fullName), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app
            }
        }
        // Also false when the array is empty.
        return false;
    }
}
