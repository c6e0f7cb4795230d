package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state, read from the application's ConnectivityManager.
 */
public final class ConnectionUtils {
    private ConnectionUtils() {
    }

    /** True when there is a network that is connected. */
    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // With no active network, info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** True when downloads may start on their own: connected, and not over a metered network. */
    public static boolean canDownload() {
        // Only an unmetered network lets downloads start on their own.
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager() {
        // Uses the application context, so callers need no context of their own.
        return (ConnectivityManager) RingtonesApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
