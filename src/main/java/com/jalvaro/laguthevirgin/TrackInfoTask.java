/*
 * Subclasses do the lookup in doInBackground with parameters of type P. The base class only routes
 * the result to the callback on the main thread.
 */
package com.jalvaro.laguthevirgin;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background. doInBackground returns null on failure. A cancelled
 * task reports nothing: AsyncTask then calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    protected final TrackInfoTaskCallback callback;

    protected TrackInfoTask(final TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        // A null result always becomes onTrackInfoFailed, so subclasses signal failure by
        // returning null.
        if (result != null) {
            this.callback.onTrackInfoReady(result);
        }
        else {
            this.callback.onTrackInfoFailed();
        }
    }
}
