/*
 * Serves as test support under Robolectric. It keeps one created instance per service class for
 * the current application. run and await repeatedly idle the main looper, deliver each started
 * intent through onStartCommand, and drain an IntentService's worker looper until no new starts
 * appear. bind registers each service's real binder for given actions. startServer and server
 * manage a stub HTTP server on port 8700, retrying while the port is taken.
 */
package com.jalvaro.laguthevirgin;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.AudioStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for services under Robolectric, which only records startService and
 * bindService: each started service is created once and gets its intents, an IntentService's
 * worker is waited for, and bound services hand out their real binders.
 */
final class AndroidSystem {
    /**
     * Remembers which application SERVICES belongs to.
     */
    private static Application application;
    /**
     * One instance per service class, created on first use.
     */
    private static final Map<Class<?>, Service> SERVICES = new HashMap<>();
    /**
     * Shared by all services and never reset, so start ids keep rising across tests.
     */
    private static int startId;

    private AndroidSystem() {
    }

    private static Application app() {
        // Robolectric gives each test a new application. An identity change drops every service
        // made for the old one.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            SERVICES.clear();
        }
        return application;
    }

    /**
     * Forgets what would not outlive a process: the statics of the last test's app. Call before a
     * test (@Before).
     */
    static void reset() {
        // Static fields are cleared by name through reflection, so renaming them in the app code
        // breaks this reset.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio519540_PlaylistManager.setCurrentPlaylist(null);
        app();
    }

    /** The running instance of a service, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> type) {
        app();
        Service service = SERVICES.get(type);
        if (service == null) {
            // Calls onCreate exactly once per class and application.
            service = Robolectric.buildService(type).create().get();
            SERVICES.put(type, service);
        }
        return (T) service;
    }

    /**
     * Lets bindService reach the service's real binder for intents with these actions; call before
     * the client binds.
     */
    static void bind(final Class<? extends Service> type, final String... actions) {
        final Service service = service(type);
        for (final String action : actions) {
            // The client's bind intent must match this action and component for Robolectric to
            // hand it this binder.
            final Intent intent = new Intent(action, null, app(), type);
            // onBind runs here once per action, before any client binds.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
        }
    }

    /** Binds the player and the audio cache for the screen's bind intents. */
    static void bindScreenServices() {
        bind(AudioService.class, "com.jalvaro.laguthevirgin.audio.action.START", "com.jalvaro.laguthevirgin.audio.action.PLAY");
        bind(AudioCacheService.class, "com.jalvaro.laguthevirgin.AudioCache.action.START");
    }

    /** Delivers every started intent, waits for workers and broadcasts, until all is quiet. */
    static void run() {
        final ShadowApplication shadow = shadowOf(app());
        boolean busy = true;
        while (busy) {
            // Idling first runs posted work that may itself start services.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Delivering one intent can start others. Any delivery sets busy, so the outer loop
            // idles and checks again.
            for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
                busy = true;
                deliver(intent);
            }
        }
    }

    static void deliver(final Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            final Service service = service(type);
            // Incremented before use, so the first delivery gets start id 1.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The IntentService's private worker looper is idled so that onHandleIntent
                // finishes before this returns.
                final Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            // Lets the worker's broadcasts and posts reach main-thread receivers.
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in server on the app data's port; waits while another test run holds the port. */
    static AudioStubServer startServer() throws Exception {
        // Up to 601 attempts with 200 ms pauses, about two minutes, before the BindException is
        // rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return AudioStubServer.start(8700, new File("stubs/media"));
            }
            catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The stand-in server around a test class, as a @ClassRule. */
    static ExternalResource server() {
        return new ExternalResource() {
            private AudioStubServer server;

            @Override
            protected void before() throws Throwable {
                this.server = startServer();
            }

            @Override
            protected void after() {
                // Stops the server started in before, once all tests of the class have run.
                this.server.stop();
            }
        };
    }

    /** Runs services and the main looper until the condition holds, failing after timeoutMillis. */
    static void await(final BooleanSupplier condition, final long timeoutMillis) {
        // The deadline is fixed before the first run, so time spent delivering services counts
        // toward the timeout.
        final long end = System.currentTimeMillis() + timeoutMillis;
        run();
        while (!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition already met never times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The pause lets background threads, such as network reads against the stub
                // server, make progress between runs.
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }
}
