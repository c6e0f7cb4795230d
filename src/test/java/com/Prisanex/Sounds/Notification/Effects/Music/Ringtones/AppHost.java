package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app in Robolectric: serves AudioService and AudioCacheService to
 * bindService, hands every started service its intents (an IntentService's work runs on its worker
 * thread, after the start commands of the same round), and tells MediaPlayer's stand-in about the
 * app's sources: each bundled track plays for a second; other sources are added with media().
 */
class AppHost {
    static final String P = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.";
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    private final Map<DataSource, MediaInfo> media = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both actions the screen binds with get the one AudioService instance's binder, so every
        // bind reaches the controller's service.
        for (Intent bind : new Intent[] {new Intent(P + "audio.action.START"), new Intent(P + "audio.action.PLAY")}) {
            serve(bind.setClass(app, AudioService.class), audio.get());
        }
        serve(new Intent(app, AudioCacheService.class), cache.get());
        // A file descriptor source is keyed by its offset alone. The key built below then matches
        // the one built when the player opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each bundled track plays for 1000 ms with no preparation delay.
        for (String name : app.getAssets().list("Audio466170")) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio466170/" + name)) {
                media.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new MediaInfo(1000, 0));
            }
        }
        // The map is read at each lookup, so URLs added later with media() are found too.
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
    }

    /**
     * Registers the service's own binder for the intent, so bindService with this intent connects
     * to this instance.
     */
    private void serve(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.onBind(intent));
    }

    /** Makes a URL playable for that many milliseconds. */
    void media(String url, int millis) {
        media.put(DataSource.toDataSource(url), new MediaInfo(millis, 0));
    }

    static void idle() {
        // Runs the main-thread tasks that are due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the started services their intents, round after round, until none are left. */
    void pump() throws Exception {
        // Main-thread work may start services, so it runs before the first round is collected.
        idle();
        // Handling a round can start more services; those become the next round, until a round is
        // empty.
        for (List<Intent> round = started(); !round.isEmpty(); round = started()) {
            Map<Class<?>, List<Intent>> work = new LinkedHashMap<>();
            for (Intent intent : round) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // AudioService and AudioCacheService intents go to the single instance the host
                // holds, each with a new startId.
                if (type == AudioService.class) {
                    audio.withIntent(intent).startCommand(0, ++startId);
                } else if (type == AudioCacheService.class) {
                    cache.withIntent(intent).startCommand(0, ++startId);
                } else {
                    // Other services are IntentServices, grouped by class in the order first seen.
                    work.computeIfAbsent(type, t -> new ArrayList<>()).add(intent);
                }
            }
            for (Map.Entry<Class<?>, List<Intent>> entry : work.entrySet()) {
                run(entry.getKey().asSubclass(IntentService.class), entry.getValue());
            }
            // Results the workers posted to the main thread are handled before the next round is
            // collected.
            idle();
        }
    }

    /** One instance takes the round's intents: all start commands first, then the worker's queue. */
    private void run(Class<? extends IntentService> type, List<Intent> intents) {
        // One instance per class per round. It is built with the first intent, but every intent,
        // the first included, goes through startCommand.
        ServiceController<? extends IntentService> service = Robolectric.buildService(type, intents.get(0)).create();
        // Pausing the worker looper holds back onHandleIntent, so all start commands land before
        // any work runs.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).pause();
        for (Intent intent : intents) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(worker).unPause();
        // The worker handles the queued intents in order; the instance is destroyed once its queue
        // is empty.
        shadowOf(worker).idle();
        service.destroy();
    }

    /**
     * The intents started since the last round. Robolectric records a bindService's intent among
     * them too, but Android starts no command for a bind: the bind intents (AudioService's START,
     * AudioCacheService's plain one, a PLAY both started and bound) are left out.
     */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // A bind intent is AudioService's START or AudioCacheService's intent with no action;
            // for other classes "" is used, which their actions don't equal.
            String bind = intent.getComponent().getClassName().endsWith(".AudioService") ? P + "audio.action.START"
                : intent.getComponent().getClassName().endsWith(".AudioCacheService") ? null : "";
            // Intent keeps Object's equals, so this drops only an object already taken, such as
            // one intent both started and bound.
            if (!ObjectUtils.equal(intent.getAction(), bind) && !intents.contains(intent)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Ends the services and clears the static state that would outlive the test. */
    void close() {
        audio.destroy();
        cache.destroy();
        // Static fields outlive the test in the same JVM; they go back to what a fresh launch
        // sees.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(Audio466170_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio466170.class, "isFirstLaunch", true);
        // The next test's LocalBroadcastManager then starts with none of this test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The type's default row in MediaStore: its file, title and ringtone, notification, alarm flags. */
    static String defaultRow(Context context, int type) {
        // The default URI's last path segment is the row's _id in the Media provider.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data", "title", "is_ringtone", "is_notification",
            "is_alarm"}, "_id=?", new String[] {uri.getLastPathSegment()}, null)) {
            // The flags are joined without spaces, ringtone then notification then alarm: a
            // notification sound gives "<path> Bell 010". The result is null when no row has that
            // _id.
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + c.getInt(3) + c.getInt(4) : null;
        }
    }

    /** Robolectric has no MediaStore provider: a small one holding audio rows. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        public boolean onCreate() {
            // A null path gives an in-memory database, empty each time the provider is created.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table a(_id integer primary key, _data, title, mime_type, is_ringtone, is_notification, is_alarm)");
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query("a", p, s, a, null, null, o);
        }

        public Uri insert(Uri u, ContentValues v) {
            // The row's new _id is appended to the URI, so query and getType find the row by the
            // URI's last segment.
            return ContentUris.withAppendedId(u, db.insert("a", null, v));
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return db.update("a", v, s, a);
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public String getType(Uri u) {
            return DatabaseUtils.stringForQuery(db, "select mime_type from a where _id=?", new String[] {u.getLastPathSegment()});
        }
    }
}
