package com.jalvaro.laguthevirgin;

import android.content.res.AssetFileDescriptor;

/** SKELETON (issue 5). */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(final TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        return null;
    }
}
