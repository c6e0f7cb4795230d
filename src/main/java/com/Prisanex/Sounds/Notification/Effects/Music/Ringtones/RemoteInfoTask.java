package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port. Its body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * wrapped in HTML tags by the server.
 */
public class RemoteInfoTask extends LoadTask<String> {
    public RemoteInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL statusUrl = new URL(new URL(urls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the status page only to a browser; anything else gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return parse(readAll(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    /** The metadata in a status page body; empty() or a NumberFormatException for any other body. */
    private static TrackMetadata parse(String body) {
        // A limit of 7 keeps commas of the title in the last field: "3,1,5,100,2,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }

        int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            // Only the six counts are parsed; the title is taken as text.
            values[i] = Integer.parseInt(fields[i].trim());
        }
        // Arguments are title, stream status, current, unique, peak and max listeners, then
        // bitrate.
        return new TrackMetadata(fields[6].trim(), values[1], values[0], values[4], values[2],
            values[3], values[5]);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
