package com.jalvaro.laguthevirgin;

import android.os.AsyncTask;

/** SKELETON (issue 5). */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    protected final TrackInfoTaskCallback callback;

    protected TrackInfoTask(final TrackInfoTaskCallback callback) {
        this.callback = callback;
    }
}
