/*
 * Runs SetRingtoneService under Robolectric with AppHost.Media registered as the MediaStore
 * provider. The tests check the file the service writes to a public folder, the provider row and
 * the default sound for each type. set() starts the service and waits for it to stop itself,
 * because the copying happens away from the test thread. It then idles the main looper and expects
 * exactly one broadcast. Each test gets a fresh provider, and tearDown closes its database.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static android.os.Environment.*;
import static com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AppHost.Media media;

    @Before
    public void setUp() {
        // Registers the provider under the MediaStore authority, so the service's media queries
        // and inserts reach it.
        media = Robolectric.setupContentProvider(AppHost.Media.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Closes the database of this test's provider.
        media.db.close();
    }

    /** Starts the service as Android would and returns its broadcast once it stopped itself. */
    private Intent set(String path, int type) throws InterruptedException {
        received.clear();
        // Paths starting with http become REMOTE items, all others bundled ASSET items.
        AudioItem item = new AudioItem(path, "Chime", "", path.startsWith("http") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(EXTRA_AUDIO_ITEM, item)
            .putExtra(EXTRA_AUDIO_FOLDER, "Audio466170").putExtra(EXTRA_RINGTONE_TYPE, type);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent)
            .create().startCommand(0, 1).get();
        // Waits up to 500 × 10 ms, about 5 s, for the service to stop itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must send exactly one broadcast: either success or error.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private String defaultRow(int type) {
        return AppHost.defaultRow(app, type);
    }

    @Test
    public void eachTypeBecomesTheDefaultFromItsFolder() throws Exception {
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
        // Each expected row has one flag character per type, in ringtone, notification, alarm
        // order, set only for the type being set.
        String[] flags = {"100", "010", "001"};
        for (int i = 0; i < 3; i++) {
            assertEquals(ACTION_RINGTONE_SET, set("chime.wav", types[i]).getAction());
            File file = new File(getExternalStoragePublicDirectory(dirs[i]), "chime.wav");
            assertEquals(file.getAbsolutePath() + " Chime " + flags[i], defaultRow(types[i]));
            try (InputStream asset = app.getAssets().open("Audio466170/chime.wav")) {
                // The copied file must be as long as the bundled asset, here measured by
                // available() on the asset stream.
                assertEquals(asset.available(), file.length());
            }
        }
    }

    @Test
    public void remoteItemIsCopiedFromItsUrl() throws Exception {
        // Port 0 picks a free port; the handler answers any path with 3 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            set("http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/ring.wav", TYPE_NOTIFICATION);
            // The file takes its name from the last segment of the URL path.
            File file = new File(getExternalStoragePublicDirectory(DIRECTORY_NOTIFICATIONS), "ring.wav");
            assertEquals(file.getAbsolutePath() + " Chime 010", defaultRow(TYPE_NOTIFICATION));
            assertEquals(3, file.length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetReportsError() throws Exception {
        Intent broadcast = set("missing.wav", TYPE_RINGTONE);
        assertEquals(ACTION_ERROR, broadcast.getAction());
        assertTrue(broadcast.getStringExtra(EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        // A failed copy leaves no default ringtone set.
        assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }

    @Test
    public void sameSoundTwiceKeepsOneRow() throws Exception {
        set("bell.wav", TYPE_ALARM);
        Uri first = getActualDefaultRingtoneUri(app, TYPE_ALARM);
        assertEquals(ACTION_RINGTONE_SET, set("bell.wav", TYPE_ALARM).getAction());
        // Setting the same sound again reuses its row, so the table holds one entry and the
        // default URI stays the same.
        assertEquals(1, DatabaseUtils.queryNumEntries(media.db, "a"));
        assertEquals(first, getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
