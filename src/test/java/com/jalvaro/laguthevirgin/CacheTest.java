/*
 * Exercises AudioCacheService end to end under Robolectric. The start helper sends each request as
 * an intent and then calls AndroidSystem.run. Each test then reads results from the service, from
 * the files it writes, and from local broadcasts caught by receivers registered through on. A
 * class rule serves the test URLs on localhost:8700, and AndroidSystem.reset runs before each
 * test. The last two tests reach the same service through the Audio519540 screen and its context
 * menu, with one pausing FileDownloader's worker looper so a cancel arrives before the download
 * starts.
 */
package com.jalvaro.laguthevirgin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The stub server's remote file, also used as the cache key. Its download is compared byte for
     * byte with stubs/media/remote_tone.wav, so the two must match.
     */
    private static final String TONE = "http://localhost:8700/remote_tone.wav";
    /**
     * Common prefix of every extra name; start, the receivers and the assertions append FROM_URI,
     * FILENAME or ERROR_MESSAGE to it.
     */
    private static final String EXTRA = "com.jalvaro.laguthevirgin.extra.";
    /**
     * Filled by receivers that on registers; JUnit creates a new instance for each test method, so
     * each test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * One server for the whole class, shared by every test in it.
     */
    @ClassRule
    public static final ExternalResource SERVER = AndroidSystem.server();

    @Before
    public void reset() {
        AndroidSystem.reset();
    }

    @Test
    public void downloadLandsOnDiskWithItsProgressAndDeleteRemovesIt() throws Exception {
        final AudioCacheService cache = AndroidSystem.service(AudioCacheService.class);
        final NotificationManager manager = app().getSystemService(NotificationManager.class);
        final List<Notification> shown = new ArrayList<>();
        // Registered after the service's receiver, so it sees what PROGRESS put up
        on("com.jalvaro.laguthevirgin.FileDownloader.broadcast.PROGRESS", i -> shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)));
        start("DOWNLOAD", "FROM_URI", TONE);
        final File file = new File(cache.getItemPath(TONE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote_tone.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(TONE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(TONE).status);
        assertEquals(12044, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("remote_tone.wav", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the download is done, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // asked again, the file on disk is the answer: nothing to download, no notification
        start("DOWNLOAD", "FROM_URI", TONE);
        assertTrue(shadowOf(cache).isForegroundStopped());

        start("DELETE", "FROM_URI", TONE);
        // Waits up to 5000 ms for isCached to turn false, and only then checks that the file is
        // gone.
        AndroidSystem.await(() -> !cache.isCached(TONE), 5000);
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswersAreRefusedWithAnErrorAndNoFile() {
        final AudioCacheService cache = AndroidSystem.service(AudioCacheService.class);
        // ERROR broadcasts arrive in request order, so index 0 belongs to the HTML page and index
        // 1 to the missing file.
        on("com.jalvaro.laguthevirgin.FileDownloader.broadcast.ERROR", this.received::add);
        // a page served as text/html, then a missing file: 404 with an HTML body
        for (String url : new String[] {"http://localhost:8700/7.html", "http://localhost:8700/missing.wav"}) {
            start("DOWNLOAD", "FROM_URI", url);
            // A refused download must leave its item in ERROR and write nothing at the item's
            // path.
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
        assertEquals("Unacceptable content type text/html", this.received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("HTTP 404 Not Found", this.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cacheIsSavedAndLoadedBackAndAMissingFileIsReported() {
        final AudioCacheService cache = AndroidSystem.service(AudioCacheService.class);
        on("com.jalvaro.laguthevirgin.AudioCacheLoader.broadcast.FILE_NOT_FOUND", this.received::add);
        // No audio_cache.dat has been written yet, so selecting it must produce a FILE_NOT_FOUND
        // broadcast that carries the name.
        cache.setCurrentFile("audio_cache.dat", false);
        AndroidSystem.run();
        assertEquals("audio_cache.dat", this.received.get(0).getStringExtra(EXTRA + "FILENAME"));

        cache.setItemStatus(TONE, CacheItem.CacheStatus.DOWNLOADED);
        cache.setPosition(TONE, 1234);
        start("SAVE_CACHE", "FILENAME", "");
        assertTrue(app().getFileStreamPath("audio_cache.dat").exists());

        // Swaps in an empty map so the status and position read after LOAD_CACHE can only have
        // come from the saved file.
        cache.cacheMap = new AudioCacheMap(null);
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(TONE).status);
        assertEquals(1234, cache.getItem(TONE).position);
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsMarkedInThatCacheFile() throws Exception {
        final AudioCacheService cache = AndroidSystem.service(AudioCacheService.class);
        cache.setCurrentFile("old.dat", false);
        AndroidSystem.run();
        // Queued while old.dat is the current cache; the switch below happens before the download
        // runs.
        cache.enqueueDownload(TONE);
        // the cache changes while the download waits: the updater marks it in old.dat
        cache.setCurrentFile("audio_cache.dat", false);
        AndroidSystem.run();
        // Reads old.dat straight from disk: the download is recorded there, while the new current
        // cache does not hold it.
        assertTrue(AudioCacheMap.load(app(), "old.dat").isDownloaded(TONE));
        assertFalse(cache.isCached(TONE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void screenMergesItsOwnCacheFileIntoTheCurrentOneAndDeletesIt() throws Exception {
        final String a = "http://localhost:8700/a.wav";
        final String b = "http://localhost:8700/b.wav";
        // The screen's own cache file: a at position 100, and b at 200 and already downloaded.
        final AudioCacheMap own = new AudioCacheMap(null);
        own.setPosition(a, 100);
        own.setPosition(b, 200);
        own.setDownloaded(b, true);
        own.save(app(), "Audio519540_cache.dat");
        // The current file holds a at 700, b at 900 and TONE at 300, with nothing downloaded.
        // After the merge, a keeps 700, b takes 200 and becomes cached because only the merged
        // file finished it, and TONE keeps 300.
        final AudioCacheMap current = new AudioCacheMap(null);
        current.setPosition(a, 700);
        current.setPosition(b, 900);
        current.setPosition(TONE, 300);
        current.save(app(), "audio_cache.dat");

        launch(); // its cache connection loads audio_cache.dat, then merges the screen's own file
        // The merge ends by deleting the screen's file, so its disappearance marks the point where
        // the merged values can be read.
        AndroidSystem.await(() -> !app().getFileStreamPath("Audio519540_cache.dat").exists(), 5000);
        final AudioCacheService cache = AndroidSystem.service(AudioCacheService.class);
        // the current cache wins, unless only the merged one holds a finished download
        assertEquals(700, cache.getItem(a).position);
        assertEquals(200, cache.getItem(b).position);
        assertTrue(cache.isCached(b));
        assertEquals(300, cache.getItem(TONE).position);
        assertTrue(AudioCacheService.isNotFound(app(), "Audio519540_cache.dat"));
    }

    @Test
    public void contextMenuDownloadsCancelsAutoplaysAndDeletes() {
        final Audio519540 activity = launch();
        final AudioCacheService cache = AndroidSystem.service(AudioCacheService.class);
        final ShadowApplication system = shadowOf(app());
        // The path the context-menu download writes to; the test checks its existence after the
        // cancel, the autoplay and the delete.
        final File file = new File(cache.getItemPath(cache.cacheMap.createFileName(TONE)));

        // Group 12 starts a download: the next started service must carry TONE as FROM_URI. That
        // intent is only recorded here and is delivered by hand below.
        select(activity, 12);
        final Intent download = system.getNextStartedService();
        assertEquals(TONE, download.getStringExtra(EXTRA + "FROM_URI"));
        select(activity, 13);
        // The cancel must reach the downloader while the download waits for its worker
        final FileDownloader downloader = AndroidSystem.service(FileDownloader.class);
        final ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper"));
        // With the worker paused, onStartCommand can only queue the download. run lets the cancel
        // from group 13 act before unPause frees the worker, and the item must end CANCELLED with
        // no file on disk.
        worker.pause();
        downloader.onStartCommand(download, 0, 100);
        AndroidSystem.run();
        worker.unPause();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(TONE).status);
        assertFalse(file.exists());

        // Group 11 starts several services. Each intent is delivered in order until the one for
        // AudioService, which is held back so the file is cached before playback starts.
        select(activity, 11);
        Intent next = system.getNextStartedService();
        for (; !next.getComponent().getClassName().equals(AudioService.class.getName()); next = system.getNextStartedService()) {
            AndroidSystem.deliver(next);
        }
        assertTrue(cache.isCached(TONE) && file.exists());
        // Every source reports 5000 ms, so the held player intent can prepare and play the local
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AndroidSystem.deliver(next);
        final AudioService player = AndroidSystem.service(AudioService.class);
        assertTrue(player.isPlaying() && !player.isStreaming());
        assertEquals("Remote tone", player.getCurrentItem().title);

        // Group 19 deletes the cached file, which is checked by waiting for isCached to turn
        // false.
        select(activity, 19);
        AndroidSystem.await(() -> !cache.isCached(TONE), 5000);
        assertFalse(file.exists());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends one cache request: the action name is built from the prefix, the intent targets
     * AudioCacheService by class, it carries a single extra, and run follows so callers can assert
     * straight away.
     */
    private static void start(final String action, final String extra, final String value) {
        app().startService(new Intent("com.jalvaro.laguthevirgin.AudioCache.action." + action).setClass(app(), AudioCacheService.class).putExtra(EXTRA + extra, value));
        AndroidSystem.run();
    }

    /**
     * Registers with LocalBroadcastManager, so only in-process broadcasts are seen. The filter
     * also lists CATEGORY_DEFAULT, because an intent matches only if the filter contains every
     * category the intent carries.
     */
    private static void on(final String action, final Consumer<Intent> handler) {
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                handler.accept(intent);
            }
        }, filter);
    }

    /** The screen with its services bound and list expanded, once its cache sync task (the join) ran. */
    private static Audio519540 launch() {
        AndroidSystem.bindScreenServices();
        final Audio519540 activity = Robolectric.buildActivity(Audio519540.class).setup().get();
        // Reads the private cacheTask field by reflection and waits up to 5000 ms for it to
        // finish. The field name must match the one in Audio519540.
        AndroidSystem.await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "cacheTask")).getStatus() == AsyncTask.Status.FINISHED, 5000);
        return activity;
    }

    /** The context menu's item of the group for the remote tone (index 2 of the expanded list). */
    private static void select(final Audio519540 activity, final int group) {
        final RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }
}
