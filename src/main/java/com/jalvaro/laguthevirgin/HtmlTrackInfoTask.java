/*
 * Probes a track URL with a plain GET and reports empty metadata for any 2xx answer. Any other
 * status, or a network failure, gives null.
 */
package com.jalvaro.laguthevirgin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote track can be had (a 2xx answer). It has no stream figures, so success
 * reports TrackMetadata.empty(): the screen shows the title and description.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {
    public HtmlTrackInfoTask(final TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final int code = connection.getResponseCode();
            // A 404 or 500 gives null here, just as any IOException below does.
            return code >= 200 && code < 300 ? TrackMetadata.empty() : null;
        }
        catch (IOException e) {
            return null;
        }
        finally {
            // connection is still null when parsing or opening the URL throws, so disconnect is
            // guarded.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
