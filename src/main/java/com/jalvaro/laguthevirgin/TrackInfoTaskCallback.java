package com.jalvaro.laguthevirgin;

/** SKELETON (issue 5). */
public interface TrackInfoTaskCallback {
    void onTrackInfoReady(TrackMetadata trackMetadata);
    void onTrackInfoFailed();
}
