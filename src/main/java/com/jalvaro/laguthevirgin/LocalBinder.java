/*
 * Generic in-process binder that gives bound clients a weak handle on their service.
 */
package com.jalvaro.laguthevirgin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. The service is held weakly, so a bound client does
 * not keep a destroyed service alive; serviceRef.get() is null then.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Callers must check get() for null on each use rather than keep the service in a strong
     * reference.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
