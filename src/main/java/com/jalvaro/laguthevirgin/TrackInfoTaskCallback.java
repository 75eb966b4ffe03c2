/*
 * Implemented by whoever starts a TrackInfoTask.
 */
package com.jalvaro.laguthevirgin;

/** Reports of a TrackInfoTask, on the main thread. */
public interface TrackInfoTaskCallback {
    void onTrackInfoReady(TrackMetadata trackMetadata);
    void onTrackInfoFailed();
}
