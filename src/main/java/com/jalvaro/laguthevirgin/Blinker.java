/*
 * Repeats an action on the creating thread's looper every 500 ms: tick runs the action, then posts
 * itself again only while running is true.
 */
package com.jalvaro.laguthevirgin;

import android.os.Handler;

/**
 * Runs an action every interval while running. The owner starts it by posting tick and setting
 * running, and stops it by removing tick and clearing running.
 */
public class Blinker {
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * Blinker.
     */
    final Handler handler;
    final long interval;
    boolean running;
    final Runnable tick;

    public Blinker(final Runnable action) {
        this.handler = new Handler();
        this.interval = 500L;
        this.tick = new Runnable() {
            @Override
            public final void run() {
                action.run();
                // Checked after the action runs, so clearing running alone still lets an already
                // posted tick run once more, but ends the chain.
                if (Blinker.this.running) {
                    Blinker.this.handler.postDelayed(this, Blinker.this.interval);
                }
            }
        };
    }
}
