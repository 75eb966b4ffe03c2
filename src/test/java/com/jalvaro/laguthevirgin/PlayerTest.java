/*
 * Drives playback through the Audio519540 screen and AudioService. Before each test the screen is
 * launched afresh with its services bound, and the media player reports every track as 5 s long.
 * Tests tap list rows, click buttons or pick menu items; each helper runs pending work, so the
 * assertions read the views and the service's state after the change has taken effect. Time moves
 * forward only by idling the main looper's clock, so positions and track ends follow that virtual
 * time. As the assertions show, row 0 is "First tone", row 1 "Second tone", row 2 the remote tone,
 * row 3 the stream "Stub Radio", and row 5 the last.
 */
package com.jalvaro.laguthevirgin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<Audio519540> controller;
    private Audio519540 activity;
    private AudioService service;

    @ClassRule
    public static final ExternalResource SERVER = AndroidSystem.server();

    @Before
    public void launch() {
        AndroidSystem.reset();
        // every track lasts 5 s, as a device's decoder would report
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AndroidSystem.bindScreenServices();
        this.controller = Robolectric.buildActivity(Audio519540.class).setup();
        this.activity = this.controller.get();
        AndroidSystem.run();
        // Read after run, so the screen's binding has already created the service.
        this.service = AndroidSystem.service(AudioService.class);
    }

    @Test
    public void tapPlaysPauseResumesAndStopResetsToNoTrack() {
        final SeekBar bar = this.activity.findViewById(R.id.seekbar);
        this.tap(0);
        assertEquals("First tone", this.text(R.id.track_title));
        assertTrue(this.shown(R.id.pause));
        assertFalse(this.shown(R.id.play));
        // The 5000 ms from the media info provider sets the seek bar's maximum and the "0:05"
        // total.
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", this.text(R.id.time_total));
        assertEquals("First tone", shadowOf(shadowOf(this.service).getLastForegroundNotification()).getContentTitle());
        idle(2000);
        // After 2000 ms of virtual time the bar must be past 1000, and the current-time text must
        // be TimeFormatter's rendering of the bar's exact progress.
        assertTrue(bar.getProgress() > 1000);
        assertEquals(TimeFormatter.format(bar.getProgress()), this.text(R.id.time_current));
        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First tone", shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        this.click(R.id.pause);
        assertTrue(this.service.isPaused());
        assertTrue(this.shown(R.id.play));
        final int pausedAt = this.service.getCurrentPosition();
        idle(500);
        // After 500 ms of pause, the current-time view must be hidden.
        assertFalse(this.shown(R.id.time_current));

        this.click(R.id.play);
        assertTrue(this.service.isPlaying());
        assertTrue(this.shown(R.id.pause));
        // on from where it paused: neither restarted nor counting the 500 ms of pause
        final int resumedAt = this.service.getCurrentPosition();
        // With a pause at, say, 2100 ms, the resumed position must fall between 2100 and 2199.
        assertTrue(resumedAt >= pausedAt && resumedAt < pausedAt + 100);
        // Calls the listener directly with fromUser true, as a drag to 4000 would; after run the
        // service must have sought there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        AndroidSystem.run();
        assertTrue(this.service.getCurrentPosition() >= 4000);
        assertEquals(4000, bar.getProgress());

        this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AndroidSystem.run();
        assertTrue(this.service.isStopped());
        assertTrue(shadowOf(this.service).isForegroundStopped());
        assertEquals("No track", this.text(R.id.track_title));
        assertTrue(this.shown(R.id.play));
        assertEquals("0:00", this.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousStepThroughTheService() {
        this.tap(0);
        this.click(R.id.next);
        assertEquals("Second tone", this.text(R.id.track_title));
        assertEquals(1, this.service.getPlaylist().getCurrentIndex());
        // From index 1, the first previous goes to 0 and the second wraps to 5, the last of the
        // six rows, and playback keeps going.
        this.click(R.id.prev);
        this.click(R.id.prev);
        assertEquals(5, this.service.getPlaylist().getCurrentIndex());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Starting at the last row with the repeat mode the screen opens with, a full 5 s of play
        // reaches the track end and stops everything.
        this.tap(5);
        idle(5000);
        assertTrue(this.service.isStopped());
        assertEquals("No track", this.text(R.id.track_title));

        // With repeat all, the end of the last track wraps to index 0.
        this.menu(R.id.repeat_mode_all);
        this.tap(5);
        idle(5000);
        assertEquals("First tone", this.text(R.id.track_title));
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());

        // With repeat single, the end of track 0 restarts it, so after another 5 s the position is
        // back under 1000.
        this.menu(R.id.repeat_mode_single);
        idle(5000);
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());
        assertTrue(this.service.isPlaying());
        assertTrue(this.service.getCurrentPosition() < 1000);

        // With repeat off, the end of track 0 moves on to "Second tone" and keeps playing.
        this.menu(R.id.repeat_mode_off);
        idle(5000);
        assertEquals("Second tone", this.text(R.id.track_title));
        assertEquals(AudioService.State.Playing, this.service.getPlaylist().state);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndAFailureIsShown() throws IOException {
        final File file = new File(this.activity.getFilesDir(), "remote_tone.wav");
        // A map that calls any remote_tone.wav key downloaded and points it at a file in filesDir.
        // The first tap still streams because that file does not exist yet; once the file is
        // created, the second tap plays from it.
        AudioCacheService.putCache("audio_cache.dat", new AudioCacheMap(null) {
            @Override
            public boolean isDownloaded(final String key) {
                return key.endsWith("/remote_tone.wav");
            }

            @Override
            public String getPath(final String key) {
                return file.getPath();
            }
        });
        this.tap(2);
        assertTrue(this.service.isStreaming());
        assertTrue(file.createNewFile());
        this.tap(2);
        assertTrue(this.service.isPlaying());
        assertFalse(this.service.isStreaming());

        // The stream's URL now throws on open, so tapping row 3 must stop playback and show the
        // failure in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8700/live"), new IOException("refused"));
        this.tap(3);
        assertTrue(this.service.isStopped());
        assertEquals("Unable to play Stub Radio", this.text(R.id.track_title));
    }

    @Test
    public void playIntentLoadsItsPlaylistWhenTheScreenIsGone() {
        final Application app = RuntimeEnvironment.getApplication();
        // Kept before the screen is destroyed so the fresh service can ask for the same playlist.
        final String id = this.service.getPlaylist().id;
        // Destroys the screen, then calls onDestroy on the old service by hand, so only the intent
        // below can supply the playlist.
        this.controller.pause().stop().destroy();
        AndroidSystem.run();
        this.service.onDestroy();

        // The fresh service gets no list from the screen. The PLAY intent carries the track index,
        // the player type, the playlist id, the manager prefix and a PendingIntent that loads
        // Audio519540_playlist.json. The service must use these to start index 2, "Remote tone".
        final AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        final Intent play = new Intent("com.jalvaro.laguthevirgin.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.jalvaro.laguthevirgin.extra.TRACK_INDEX", 2);
        play.putExtra("com.jalvaro.laguthevirgin.extra.PLAYER_TYPE", 0);
        play.putExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_ID", id);
        play.putExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_MANAGER_PREFIX", Audio519540_PlaylistManager.getActionPrefix());
        play.putExtra("com.jalvaro.laguthevirgin.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Audio519540_PlaylistManager.createLoadIntent(app, "Audio519540_playlist.json"), 0));
        fresh.onStartCommand(play, 0, 1);
        AndroidSystem.run();
        assertTrue(fresh.isPlaying());
        assertEquals("Remote tone", fresh.getNowPlayingText());
        assertEquals(2, fresh.getPlaylist().getCurrentIndex());
    }

    private void tap(final int row) {
        final RecyclerView list = this.activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row with no view holder, so a row that
        // is not laid out fails here with a NullPointerException.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AndroidSystem.run();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        AndroidSystem.run();
    }

    private void menu(final int id) {
        this.activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void idle(final long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(final int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
