/*
 * Takes a stream URL, requests the status page on the same host and port, and reads the whole
 * reply as UTF-8. It then parses the listener counts, status, bitrate and song title into
 * TrackMetadata. Any network error, any status other than 200, or a malformed line yields null for
 * the callback.
 */
package com.jalvaro.laguthevirgin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast-style status page, /7.html on the stream's host and port. Its
 * body is "current,status,peak,max,unique,bitrate,song title", possibly wrapped in HTML.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    public MetadataFetchTask(final TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(params[0]);
            // Always plain http on the stream's port; getPort is -1 when the URL names no port,
            // and URL then takes the protocol's default.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The whole body is read before parsing, because the fields sit on one line that may
            // be wrapped in markup.
            return parse(read(connection.getInputStream()));
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The metadata in a status page's body, or null when its line is malformed. */
    static TrackMetadata parse(final String body) {
        // The song title is everything after the sixth comma, so it may hold commas.
        final String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not a status line. Example:
        // "<body>12,1,40,100,30,128,Song, Part 2</body>" loses its tags and splits into seven
        // fields, with the title "Song, Part 2".
        if (fields.length < 7) {
            return null;
        }
        final TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            // One non-numeric count rejects the whole line rather than leaving that field unset.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            // Bytes are collected before decoding, so a multibyte character split across two reads
            // still decodes correctly.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally {
            // Closed here even when a read throws.
            in.close();
        }
    }
}
