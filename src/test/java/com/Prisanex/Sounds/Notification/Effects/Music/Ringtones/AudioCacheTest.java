/*
 * Tests AudioCacheService and AudioCacheMap against a local HTTP server on a free port of
 * 127.0.0.1. The server answers every path with TONE's 20000 bytes, typed text/html for ".html"
 * paths and audio/wav otherwise. A "/slow" path sends 1000 bytes, then blocks on a latch until the
 * test lets the rest go. Services are driven by calling onStartCommand directly, and
 * run(nextStarted()) then hands the started IntentService its intent on the test thread. Each
 * download, save or load has therefore ended when the call returns. Every controller and receiver
 * a test creates is collected here and undone in tearDown.
 */
package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.Prisanex.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Filled with 7s in setUp. Every response body is these bytes, so a cached file can be
     * compared byte for byte.
     */
    private static final byte[] TONE = new byte[20000];
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * slowStarted opens once the slow handler has written its first 1000 bytes. slowGoOn holds the
     * remaining bytes back. Together they let a cancel arrive in the middle of a download.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline on the calling thread, so their results are in place before the
        // next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(TONE, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The declared length is the full 20000 bytes, even on the slow path. The client
            // therefore keeps waiting for the part held back.
            exchange.sendResponseHeaders(200, TONE.length);
            OutputStream body = exchange.getResponseBody();
            if (path.startsWith("/slow")) {
                body.write(TONE, 0, 1000);
                body.flush();
                slowStarted.countDown();
                try {
                    // This runs on the server's handler thread, so only that one response stalls
                    // while the test thread goes on.
                    slowGoOn.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body.write(TONE, 1000, TONE.length - 1000);
            } else {
                body.write(TONE);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that is still waiting before the server stops, so its thread is
        // not left blocked.
        slowGoOn.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        // Each call builds the action and extra names from P and uses start id 1. idle() then runs
        // whatever the command posted to the main looper.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Android's part for an IntentService: hands it the intent it was started with. */
    private static void run(Intent intent) throws Exception {
        Class<? extends CacheIntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(CacheIntentService.class);
        // Calling onHandleIntent directly after create() bypasses the service's worker thread, so
        // the work has finished when run returns.
        Robolectric.buildIntentService(type, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter only matches an intent whose categories it all lists, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return received;
    }

    /**
     * Writes TONE to the path the map allocates for uri and records that path and flag in the map.
     * Delete and eviction tests then have a real file to remove.
     */
    private static File cachedFile(AudioCacheMap map, String uri) throws Exception {
        File file = new File(map.allocatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        return file;
    }

    @Test
    public void downloadsARemoteFileIntoTheCache() throws Exception {
        AudioCacheService service = cacheService();
        String uri = url("/tone.wav");
        // The DOWNLOAD command starts a download service, whose recorded intent the next line
        // delivers.
        command(service, "DOWNLOAD", "FROM_URI", uri);
        run(nextStarted());

        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isCached(uri));
        assertTrue(Arrays.equals(TONE, Files.readAllBytes(new File(service.getItemPath(uri)).toPath())));
        // No foreground notification is left once the download has finished.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A file already in the cache is reported ready, with no download notification left up
        assertTrue(service.downloadItem(uri));
        // For an already-cached item, downloadItem returns true and starts no service.
        assertNull(nextStarted());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService service = cacheService();
        File file = cachedFile(service.cache, "http://host/a.wav");
        List<Intent> deleted = listen(P + "AudioCache.broadcast.DELETED");
        command(service, "DELETE", "FROM_URI", "http://host/a.wav");

        assertFalse(file.exists());
        assertFalse(service.isCached("http://host/a.wav"));
        assertEquals(1, deleted.size());

        // A delete that ends after the service is gone is still recorded in its map
        AudioCacheMap map = service.cache;
        file = cachedFile(map, "http://host/b.wav");
        // The service is destroyed before idle() runs the delete's posted work. The map, kept in a
        // local variable, must still lose the entry.
        service.deleteItem("http://host/b.wav");
        services.remove(0).destroy();
        idle();
        assertFalse(file.exists());
        assertFalse(map.hasFile("http://host/b.wav"));
    }

    @Test
    public void savesAndLoadsACacheFile() throws Exception {
        AudioCacheService saving = cacheService();
        String uri = "http://host/a.wav";
        cachedFile(saving.cache, uri);
        saving.setItemState(uri, CacheState.DOWNLOADED);
        saving.setItemProgress(uri, 1500);
        command(saving, "SAVE_CACHE", "FILENAME", "saved.dat");
        run(nextStarted());
        // Clears the in-memory entry registered as saved.dat, so the next service has to read the
        // file from disk.
        AudioCacheService.putCache("saved.dat", null);

        AudioCacheService loading = cacheService();
        // With false, setCurrentCache starts a loader service, and the next line runs it.
        loading.setCurrentCache("saved.dat", false);
        run(nextStarted());
        assertTrue(loading.isCached(uri));
        assertEquals(saving.getItemPath(uri), loading.getItemPath(uri));
        assertEquals(CacheState.DOWNLOADED, loading.getCacheItem(uri).state);
        assertEquals(1500, loading.getCacheItem(uri).progress);
    }

    @Test
    public void mergesASecondCacheFileAndDeletesIt() throws Exception {
        // Capacity 10 and no removal listener; the second argument receives (entry, path, result)
        // in the capacity test.
        AudioCacheMap second = new AudioCacheMap(10, null);
        second.setState("http://host/b.wav", CacheState.QUEUED);
        File secondFile = app.getFileStreamPath("second.dat");
        second.save(secondFile);
        AudioCacheService service = cacheService();
        service.setCurrentCache("shared.dat", false);
        service.setItemState("http://host/a.wav", CacheState.QUEUED);

        // With MERGE_AND_DELETE, b.wav from second.dat joins the current cache alongside the
        // existing a.wav. The file is removed afterwards, and wasNotFound then reports its name.
        run(new Intent(service, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "second.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertTrue(service.containsItem("http://host/a.wav"));
        assertEquals(CacheState.QUEUED, service.getCacheItem("http://host/b.wav").state);
        assertFalse(secondFile.exists());
        assertTrue(AudioCacheService.wasNotFound(service, "second.dat"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        AudioCacheService service = cacheService();
        service.setCurrentCache("first.dat", false);
        String uri = url("/tone.wav");
        // Drops the loader intent from setCurrentCache, so nextStarted returns the download's
        // intent.
        shadowOf(app).clearStartedServices();
        service.downloadItem(uri);
        Intent download = nextStarted();
        // The cache is switched before the download runs, so its result has to reach first.dat
        // rather than the now current other.dat. Clearing again drops the loader intent for
        // other.dat.
        service.closeCache("first.dat");
        service.setCurrentCache("other.dat", false);
        shadowOf(app).clearStartedServices();

        run(download);
        // Runs the service the finished download started; the lines after it read first.dat back
        // from disk.
        run(nextStarted());
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app.getFileStreamPath("first.dat"));
        assertTrue(first.hasFile(uri));
        assertEquals(CacheState.DOWNLOADED, first.getState(uri));
        assertTrue(new File(first.getPath(uri)).exists());
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void refusedTypeFailedConnectionAndNoNetworkGiveNoFile() throws Exception {
        AudioCacheService service = cacheService();
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // second URL's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        List<Intent> errors = listen(P + "AudioCache.broadcast.ERROR");
        // One HTML page, refused for its content type, and one refused connection. Each must end
        // in ERROR with no file at its path.
        for (String uri : new String[] {url("/page.html"), "http://127.0.0.1:" + closed.getLocalPort() + "/a.wav"}) {
            service.downloadItem(uri);
            run(nextStarted());
            assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertEquals(2, errors.size());
        // The first error's FILE extra names the rejected content type.
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));

        // With no active network, downloadItem returns false and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(url("/tone.wav")));
        assertNull(nextStarted());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = cacheService();
        String uri = url("/slow.wav");
        service.downloadItem(uri);
        Intent request = nextStarted();
        // The downloader is built by hand and run on its own thread because onHandleIntent blocks
        // while the server holds the slow body back. The test thread waits until the first 1000
        // bytes are out.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        slowStarted.await();

        // The cancel arrives with start id 2 while the body is only partly read. Only after it is
        // the server released, so the worker finishes with the cancel already recorded.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        slowGoOn.countDown();
        worker.join();
        // Runs the main-looper tasks the worker thread posted, before the state is checked.
        idle();
        assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void capacityPushesOutTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2; each removal is recorded as "entry path result".
        AudioCacheMap map = new AudioCacheMap(2, (entry, path, result) -> reports.add(entry + " " + path + " " + result));
        File one = cachedFile(map, "http://host/1.wav");
        File two = cachedFile(map, "http://host/2.wav");
        // Reading 1.wav makes it the most recently used entry, so adding 3.wav pushes out 2.wav.
        // That gives one report with result true and deletes 2.wav's file.
        map.getItem("http://host/1.wav");
        cachedFile(map, "http://host/3.wav");

        assertFalse(map.contains("http://host/2.wav"));
        assertFalse(two.exists());
        assertTrue(one.exists());
        assertEquals(Arrays.asList("http://host/2.wav " + two.getPath() + " true"), reports);
    }
}
