package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (named in the manifest): it keeps the application context for the helpers
 * that are called without one (ConnectionUtils, AudioCacheMap's folder).
 */
public class RingtonesApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        // Null until onCreate has run.
        return context;
    }
}
