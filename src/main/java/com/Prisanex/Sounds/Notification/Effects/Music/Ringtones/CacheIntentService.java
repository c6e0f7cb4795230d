package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's IntentServices share: their replies, local broadcasts carrying the extras of the
 * request they answer, and their cancellation: a service stopped while it works is cancelled.
 */
abstract class CacheIntentService extends IntentService {
    static final String PREFIX = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.";
    static final String EXTRA = PREFIX + "extra.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. Work in
     * progress checks it to stop early.
     */
    volatile boolean cancelled;
    /** Started with startForegroundService: every start shows the cache's notification. */
    private final boolean foreground;

    CacheIntentService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startInForeground();
        }
        // IntentService queues the intent for onHandleIntent on its single worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The service's work, on its worker thread. */
    @Override
    protected abstract void onHandleIntent(Intent intent);

    /** A broadcast of the action with Intent.CATEGORY_DEFAULT and the request's extras. */
    static Intent reply(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can tell which request is being
        // answered.
        broadcast.putExtras(request);
        return broadcast;
    }

    final void send(Intent broadcast) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * For a service started with startForegroundService, as Android asks of it on every start: shows
     * AudioCacheService's notification (its channel and id, so the cache's work shows as one).
     */
    private void startInForeground() {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onDestroy() {
        // Set before the worker's current request finishes, so a running onHandleIntent sees it
        // and can stop.
        cancelled = true;
        super.onDestroy();
    }
}
