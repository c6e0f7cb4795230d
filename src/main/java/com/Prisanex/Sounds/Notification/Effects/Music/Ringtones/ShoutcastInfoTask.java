package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks an item's server for its audio with SHOUTcast metadata (Icy-MetaData: 1) and reads the
 * icy-br header as bitrate and the StreamTitle of the first metadata block as title. The request
 * goes over a plain socket because a SHOUTcast server answers "ICY 200 OK" rather than HTTP/1.x.
 */
public class ShoutcastInfoTask extends LoadTask<String> {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    public ShoutcastInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            // Without an explicit port, the scheme's default is used, 80 for http.
            int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
            // getFile keeps any query; an empty path becomes "/".
            String path = url.getFile().isEmpty() ? "/" : url.getFile();

            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);

                // HTTP/1.0 keeps a plain HTTP server from answering with chunked encoding. Host
                // carries the port only when the URL names one.
                String request = "GET " + path + " HTTP/1.0\r\n"
                    + "Host: " + url.getHost() + ((url.getPort() != -1) ? ":" + port : "") + "\r\n"
                    + "Icy-MetaData: 1\r\n"
                    + "Connection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                // Buffered for the byte-by-byte header reads; DataInputStream adds readFully for
                // the audio and metadata block.
                return read(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            } finally {
                socket.close();
            }
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    private static TrackMetadata read(DataInputStream in) throws IOException {
        // "ICY 200 OK" from a SHOUTcast server, "HTTP/1.x 200 OK" from others
        String[] status = readLine(in).split(" ");
        if ((status.length < 2) || !"200".equals(status[1])) {
            return TrackMetadata.empty();
        }

        int bitrate = 0;
        int metaInterval = 0;
        String line;
        // Headers end at an empty line; the stream ending first throws IOException.
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            // A colon at index 0 or none at all means no header name, so the line is skipped.
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = line.substring(colon + 1).trim();
                if (name.equals("icy-br")) {
                    // A non-numeric value throws NumberFormatException, which doInBackground
                    // returns as empty().
                    bitrate = Integer.parseInt(value);
                } else if (name.equals("icy-metaint")) {
                    metaInterval = Integer.parseInt(value);
                }
            }
        }

        String title = "";
        if (metaInterval > 0) {
            // The first metadata block follows metaInterval bytes of audio; its length byte counts
            // units of 16 bytes
            in.readFully(new byte[metaInterval]);
            // A length byte of 3 means a 48-byte block; 0 means an empty block and no title.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
            if (matcher.find()) {
                // Non-greedy, so the title ends at the first "';".
                title = matcher.group(1);
            }
        }

        // Arguments follow RemoteInfoTask's order. Listener counts are not in this response and
        // are sent as 0.
        if ((bitrate == 0) && title.isEmpty()) {
            return TrackMetadata.empty();
        }
        // The server is sending the stream, so it is online
        return new TrackMetadata(title, 1, 0, 0, 0, 0, bitrate);
    }

    /** One header line without its line end; an IOException at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        // Read byte by byte rather than through a Reader, so no audio after the headers is
        // consumed. Each byte becomes one char.
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Unexpected end of response");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
