/*
 * Hands out increasing request codes from one counter shared by the whole process.
 */
package com.jalvaro.laguthevirgin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents never match.
 */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001. The atomic increment gives distinct values even across
        // threads.
        return LAST.incrementAndGet();
    }
}
