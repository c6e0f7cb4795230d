package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private TrackMetadata result;
    private final MetadataCallback callback = metadata -> result = metadata;
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the task's background work, then runs its result on the main looper. */
    private TrackMetadata await(AsyncTask<?, ?, ?> task) throws Exception {
        result = null;
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return result;
    }

    /** A loopback HTTP server answering every path with 200 and the body; its base URL. */
    private String serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void remoteInfoTaskReadsTheStatusPage() throws Exception {
        String base = serve("<html><body>12,1,45,100,10,128,Artist - Song, live</body></html>");
        TrackMetadata metadata = await(new RemoteInfoTask(callback).execute(base + "/stream"));
        assertEquals("Artist - Song, live", metadata.getTitle());
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(10, metadata.uniqueListeners);
        assertEquals(45, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
    }

    @Test
    public void shoutcastInfoTaskReadsAnIcyAnswer() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    boolean wantsMetadata = false;
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        wantsMetadata |= line.equalsIgnoreCase("Icy-MetaData: 1");
                    }
                    // Like a SHOUTcast server: metadata blocks only for a client that asks for them
                    String answer = "ICY 200 OK\r\nicy-br:96\r\n" + (wantsMetadata
                        ? "icy-metaint:4\r\n\r\nabcd\u0002" + String.format("%-32s", "StreamTitle='It's - On';")
                        : "\r\nabcd");
                    socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            thread.start();
            TrackMetadata metadata = await(new ShoutcastInfoTask(callback)
                .execute("http://127.0.0.1:" + listener.getLocalPort() + "/live"));
            assertEquals("It's - On", metadata.getTitle());
            assertEquals(96, metadata.bitrate);
            assertEquals(1, metadata.status);
        }
    }

    @Test
    public void assetInfoTaskReadsTheTags() throws Exception {
        AssetFileDescriptor afd = openAsset();
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        TrackMetadata metadata = await(new AssetInfoTask(callback).execute(afd));
        assertEquals("Chime", metadata.getTitle());
        assertEquals(705, metadata.bitrate);
    }

    @Test
    public void tasksGiveEmptyForNothingUsable() throws Exception {
        // An untagged asset, a plain HTTP server without a status page or ICY headers, no server
        assertSame(TrackMetadata.empty(), await(new AssetInfoTask(callback).execute(openAsset())));
        String base = serve("just a file");
        assertSame(TrackMetadata.empty(), await(new RemoteInfoTask(callback).execute(base + "/stream")));
        assertSame(TrackMetadata.empty(), await(new ShoutcastInfoTask(callback).execute(base + "/a.mp3")));
        server.stop(0);
        server = null;
        assertSame(TrackMetadata.empty(), await(new RemoteInfoTask(callback).execute(base + "/stream")));
        assertSame(TrackMetadata.empty(), await(new ShoutcastInfoTask(callback).execute(base + "/a.mp3")));
    }

    private static AssetFileDescriptor openAsset() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio466170/chime.wav");
    }
}
