package com.jalvaro.laguthevirgin;

/** SKELETON (issue 5). */
public class MetadataFetchTask extends TrackInfoTask<String> {
    public MetadataFetchTask(final TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        return null;
    }
}
