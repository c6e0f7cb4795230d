package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens, as the manifest labels them.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity that activity_000_classes names at index; empty for an
     * index out of range or an activity the app does not declare.
     */
    public static String getTitle(Context context, int index) {
        // An index outside the array returns empty before the package manager is asked anything.
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= classNames.length)) {
            return "";
        }

        PackageManager packageManager = context.getPackageManager();
        // The array holds names relative to the package: "MainActivity" becomes the package name
        // plus ".MainActivity", so every listed screen must live in the app's own package.
        ComponentName component = new ComponentName(context.getPackageName(),
            context.getPackageName() + "." + classNames[index]);
        try {
            // An activity without a label of its own gets the application's label from loadLabel.
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
