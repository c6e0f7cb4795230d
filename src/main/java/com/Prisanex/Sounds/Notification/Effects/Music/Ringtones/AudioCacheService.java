/*
 * Keeps an in-memory map of downloaded audio items and coordinates separate loader, saver, updater
 * and downloader services through local broadcasts. Maps are shared with those services by file
 * name through a static registry: a map is registered under a name before a save or load is
 * started, because the intent carries only the name. Replies from each service are matched against
 * savingFilename or loadingFilename, or against the pending URI set. They update item states,
 * re-broadcast progress under this service's own actions, and drive a counter that keeps the
 * service in the foreground until the last download ends.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two roles: a bound CacheApi whose methods act on the current map, and a started service
 * that handles the action intents in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * The size passed to every AudioCacheMap this service creates, both in onCreate and when
     * setCurrentCache meets an unregistered name.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * The map that every item operation goes to. onDestroy sets it to null, and after that the
     * CacheApi getters return empty defaults and the setters do nothing.
     */
    AudioCacheMap cache;
    /**
     * The name the current map is registered under. It is empty until setCurrentCache runs, and it
     * is sent with each download so that downloader replies can be matched back to this map.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    /**
     * When set, it receives each status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheApi.CacheStatusListener externalListener;
    /**
     * Installed as the status listener of every map that becomes current. Each change stamps
     * changeTime, so hasChanged turns true and the next saveIfChanged writes the map out.
     */
    private CacheApi.CacheStatusListener broadcastListener = new CacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            changeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * The name of the save in progress. startSaving will not start a second save under the same
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * The name of the load in progress. loadCache skips a repeated request for it, and loader
     * replies are compared with it before acting.
     */
    private String loadingFilename;
    /**
     * The name of a load that waits for the running save to finish; the saver receiver starts it
     * and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Milliseconds of the last change to the current map. It is compared with saveTime to decide
     * whether a save is needed.
     */
    private long changeTime;
    /**
     * Milliseconds at which the saver last confirmed a save under savingFilename.
     */
    private long saveTime;
    /**
     * The URIs whose downloads this service started or saw begin. The set is created on first use
     * and reset to null once emptied, so null means no download is pending.
     */
    private Set<String> pendingUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Incremented once per foreground notification shown by download and decremented once per
     * pending download that ends. At zero the map is saved if it changed and the foreground state
     * is dropped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * A process-wide registry of maps by file name, created on the first putCache. It is static so
     * that maps outlive this service instance and can be found by services that get only the name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each call counts one more active download. Reusing the same notification id replaces the
     * existing foreground notification rather than adding another one.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. ConcurrentHashMap rejects null values, so passing a null
     * map removes the entry for that name instead of storing null.
     */
    public static void putCache (String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                }
                else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name. The name must be
     * non-null; an empty name returns false without reading preferences.
     */
    static boolean wasNotFound (Context context, String filename)
    {
        boolean possiblyNotFound = false;

        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                possiblyNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return possiblyNotFound;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. Otherwise
     * it registers the map, records the name and starts the saver as a foreground service.
     */
    private void startSaving (String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 &&
                cache != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent below carries only the name, so the map is registered under it before the
            // saver starts.
            putCache(filename, cache);
            intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, when no map was ever registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache (String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null)
        {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Null or empty names are ignored. apply() writes the flag in the background, and the
     * in-memory preferences see it at once.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename. If that name is empty, startSaving returns
     * without doing anything.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Every outgoing broadcast carries CATEGORY_DEFAULT, so a listener's intent filter must list
     * that category for the broadcast to match.
     */
    final void broadcastDownloaded (String uri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by download in place of a download when the item's file is already on disk.
     */
    private void broadcastAlreadyInCache (String uri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted (String uri, String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The second argument goes into ERROR_MESSAGE and the first into FILE. Callers pass the item
     * key first and the readable message second.
     */
    final void broadcastErrorMessage (String uri, String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", filename);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The state is sent as its enum constant name, so a listener can turn it back with valueOf.
     */
    private void broadcastStatusChange (String uri, CacheItem.CacheState status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a change stamped at 1000 ms with the last save at 900 ms gives true; once a save is
     * confirmed at 1200 ms it gives false until the next change.
     */
    private boolean hasChanged() {
        return changeTime > saveTime;
    }

    /**
     * Built once and reused by download and by the progress updates. The channel id matches the
     * channel made in onCreate, and setOnlyAlertOnce keeps repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
     */
    private void trackPending(String uri)
    {
        if (pendingUrls == null) pendingUrls = new ArraySet<String>();
        pendingUrls.add(uri);
    }

    /**
     * Attached to every map this service makes current. It turns each delete result into a DELETED
     * broadcast, or into an ERROR broadcast that names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String cacheEntry, String uri, boolean result) {
            if (result) {
                broadcastDeleted(cacheEntry, uri);
            }
            else
            {
                broadcastErrorMessage(cacheEntry, getString(R.string.unable_to_delete_file, uri));
            }
        }
    };

    /**
     * Handles the loader's replies. A plain load is applied only if its name is still current, and
     * a cancel, error or missing file is reported only if it matches loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete case: the map loaded under another name takes in the
                    // current items, becomes current under currentFilename, and the other file is
                    // deleted.
                    if (intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (filename.length() > 0 &&
                                !filename.equals(currentFilename)) {

                            // If the loader registered no map under this name, nothing is merged
                            // and no LOADED broadcast is sent.
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = broadcastListener;

                                // The merge goes from the current map into the loaded one, which
                                // then replaces it. The check skips a self-merge and the case
                                // where nothing is current yet.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                // Registering under the current name lets later saves of
                                // currentFilename write the merged map.
                                putCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File newCacheFile = getFileStreamPath(filename);
                                String newCacheFilePath = newCacheFile.getAbsolutePath();

                                if (newCacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                            // the result of removing the merged file is ignored
                                        }
                                    }).execute(newCacheFilePath);
                                }
                                // The merged-away name is flagged as not found and dropped from
                                // the registry, so only the current name still refers to the
                                // merged items.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change makes the merged map dirty, so the next
                            // saveIfChanged writes it under the current name.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A reply for a name that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // If the loader registered a map, it gets this service's listeners and
                            // the items already in memory. If it registered none, a fresh map is
                            // made, and the loadCache inside is skipped because loadingFilename
                            // still equals this name; that is why loadingFilename is cleared only
                            // afterwards.
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only the load in progress can be cancelled from this service's point of view;
                // other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // For a merge source, a missing file is recorded in preferences rather than
                // reported as an error.
                if (intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * All three saver outcomes clear savingFilename and then start any queued load, so a load
     * waiting on a save starts whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Stamping saveTime makes hasChanged false until the map changes again.
                    saveTime = System.currentTimeMillis();
                    broadcastSaved (filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled (filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError ();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a map other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    // The autoplay intent is fired before the pending bookkeeping. A cancelled
                    // PendingIntent is ignored, so the rest of the reply is still handled.
                    if (intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URI counts against activeDownloads. A URI that is not pending
                    // still gets its DOWNLOADED broadcast but leaves the counter alone.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        --activeDownloads;
                        // Example: with one active download, the counter drops from 1 to 0, the
                        // map is saved if it changed, and the notification is removed. A reply
                        // that would push it to -1 is reset to 0.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles each FileDownloader broadcast. isCurrent is true when the download was tagged with
     * the current map's name. Otherwise the URI must already be in the current map for the item
     * state to be updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // This test stands apart from the else-if chain below. An intent has only one action,
            // so at most one branch still runs.
            if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // Tracking here also covers downloads this service did not start, so their end
                    // is counted against activeDownloads.
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    trackPending(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The flag is set on a finished download; deleteItem clears it once the
                        // file has been removed.
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is computed before the URI leaves pendingUrls, because isPending
                        // would be false afterwards.
                        boolean pending = isCurrent || isPending(uri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above did. A finished download tagged with
                    // another map's name is handed to AudioCacheUpdater, but only when the name,
                    // URI and path are all non-empty.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && (uri != null) && !uri.isEmpty()) {
                            if ((path != null) && !path.isEmpty()) {
                                Intent saveIntent = new Intent("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The puts that follow then set the name, key
                                // and path under the updater's keys.
                                if (intent != null) saveIntent.putExtras(intent.getExtras());
                                saveIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                                saveIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
                                saveIntent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                            }
                        }

                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // The byte counts are cast to int for setProgress, so sizes up to
                    // Integer.MAX_VALUE bytes keep their value. Example: 3,000,000 of 5,000,000
                    // shows the bar at 60 percent.
                    long progressBytes = intent.getLongExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String filenameOnly = "";
                    String filenameWithPathOnly = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    if (filenameWithPathOnly != null) {
                        String path = filenameWithPathOnly;
                        // Example: "/sdcard/x/tone.mp3" gives "tone.mp3". A path with only
                        // backslashes is cut at the last backslash, and a path with no separator
                        // is shown whole.
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
                        if (lastSlash >= 0) {
                            path = path.substring(lastSlash + 1);
                        }
                        filenameOnly = path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the foreground notification's id updates that same notification
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // The state is set for any matched URI, but the counter goes down only for
                    // current or pending downloads, which are the ones that were counted.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // A non-empty downloader message is sent in the FILE extra. Otherwise
                    // broadcastError sends an empty FILE extra.
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // the downloader's message is passed on as the FILE extra
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError ();
                    }
                    // The counter is handled the same way as for a cancel: only current or pending
                    // downloads are uncounted, and reaching zero saves and leaves the foreground.
                    if (isCurrent || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent after a plain load is applied and after a merge completes; the name is the one that was
     * loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by the loader and saver receivers, so listeners cannot tell from the action whether a
     * load or a save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE is sent as an empty string, which tells a generic failure apart from a downloader error
     * that carries a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Does nothing for a null or empty name or for the name already loading. Starting it clears
     * pendingFilename when that names the same file, so the load is not started twice.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as a plain service, unlike the saver and updater, which are started as
            // foreground services.
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The second argument is the download's target path and goes into TO_PATH.
     */
    final void broadcastDownloading (String uri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Safe to call with a null URI or with no pending set; both return false.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * For an unknown name, a fresh map is registered and a load is started to fill it; the
     * previous map is not merged in. For a known name, its listeners are rewired, and with merge
     * set it first takes in the current map's items. The previous map keeps its listeners until
     * closeCache detaches them.
     */
    final void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = broadcastListener;
            putCache(filename, cache);
            loadCache(filename);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastListener;
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Writes the current map under any name. Since startSaving registers it under that name, a
     * different name also makes the current map reachable through it.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The map registered under the name stops reporting to this service. It stays registered, so a
     * save of it that was started before still finds it.
     */
    final void closeCache(String filename) {
        AudioCacheMap closed = getCache(filename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteListener = null;
        }
    }

    /**
     * The full path of a file name in the cache folder.
     */
    public final String getFilePath(String fileName) {
        return new File(AudioCacheMap.cacheDirectory(), fileName).getPath();
    }

    /**
     * This and the three setters below do nothing when no map exists.
     */
    public final void setItemFlag (String uri, boolean flag) {
        if (cache != null) {
            cache.setFlag(uri, flag);
        }
    }

    public final void setItemState (String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(uri, status);
        }
    }

    public final void setItemStateWithProgress (String uri, int progress, CacheItem.CacheState status) {
        if (cache != null)
        {
            cache.setProgressState(uri, progress, status);
        }
    }

    public final void setItemProgress (String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download starts. It returns false without a map, for an empty URI, or when there is no
     * connection.
     */
    public final boolean download(String uri, boolean overwrite, boolean play, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;

        boolean starting = false;
        if (cache != null && uri != null && uri.length() > 0) {
            // A download is needed when overwrite is asked for, when the map has no file for the
            // URI, or when the recorded path no longer exists on disk.
            if (overwrite || !cache.hasFile(uri) || !(new File(cache.getPath(uri))).exists()) {
                // Without a connection nothing is queued and false is returned; the foreground
                // notification is posted only for a download that starts.
                if (ConnectionUtils.isConnected()) {
                    showForegroundNotification(
                            getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                    cache.setState(uri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created first so the downloader can write into it;
                    // mkdirs does nothing if it already exists.
                    File cachePath = new File(cache.getDirectory());
                    cachePath.mkdirs();
                    // The allocated path is stored on the item before the intent is built, so
                    // TO_PATH below reads that same path back.
                    String filename = cache.allocatePath(uri);
                    cache.setPath(uri, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(uri));
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", play);
                    // This tag lets the downloader receiver tell whether a reply belongs to the
                    // current map or must go to AudioCacheUpdater.
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false. The overwrite argument only
                    // decides, above, whether a download starts at all.
                    intent.putExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // From this point, further calls for the same URI return true at the top
                    // without starting anything.
                    trackPending(uri);
                    starting = true;
                }
            } else {
                cache.setState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, cache.getPath(uri));
                starting = true;
            }
        }
        return starting;
    }

    /**
     * A plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem (String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Needs a map, a non-empty URI and a connection. It returns true as soon as the map has a file
     * for the URI, even if the path is empty or the background delete fails later.
     */
    public final boolean deleteItem (final String uri) {
        boolean starting = false;
        if (cache != null && uri != null && uri.length() > 0 && ConnectionUtils.isConnected()) {
            if (cache.hasFile(uri)) {
                final String filename = cache.getPath(uri);
                // The map is kept for the callback, as onDestroy may clear the field before it runs
                final AudioCacheMap map = cache;
                starting = true;
                if (filename != null && filename.length() > 0) {
                    File cacheEntry = new File(filename);
                    // An existing file is deleted in the background and reported by broadcast. A
                    // missing file just has its flag and state reset in place, with no broadcast.
                    if (cacheEntry.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean result) {
                                if (result) {
                                    map.setFlag(uri, false);
                                    map.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filename);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }).execute(filename);
                    } else {
                        cache.setFlag(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return starting;
    }

    /**
     * This and the getters below return an empty string, false or CacheItem.empty() when no map
     * exists.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final String getItemPath (String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    public final String getItemName (String uri) {
        return (cache != null) ? cache.getName(uri) : "";
    }

    public final boolean containsItem(String uri) {
        return cache != null && cache.contains(uri);
    }

    public final boolean isCached(String uri) {
        return cache != null && cache.hasFile(uri);
    }

    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, a secret lockscreen visibility and no badge, lights or vibration
            // keep the download notification unobtrusive.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A fresh map replaces a missing one or the shared EMPTY placeholder, so item operations
        // never write into EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = broadcastListener;

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach it. Each is created only if it is not already set.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The saving name is reset along with the registration, so no stale save is
                // treated as in progress.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before the map is cleared, because startSaving reads the map and
        // registers it for the saver.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
        } else if (action.equals("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current map's name, and an empty
            // result makes the call do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the map changed since the last
            // confirmed save; without it, the save always runs.
            if (!intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

            // The boolean result is ignored here; outcomes reach listeners only through the
            // broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")){
            String uri = intent.getStringExtra("com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // Deletes the file of the given URI; the outcome is reported through the DELETED or
            // ERROR broadcasts.
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }
}
