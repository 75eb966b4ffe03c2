package com.jalvaro.laguthevirgin;

/** SKELETON (issue 5). */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {
    public HtmlTrackInfoTask(final TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        return null;
    }
}
