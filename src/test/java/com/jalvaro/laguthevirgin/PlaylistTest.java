/*
 * Covers where the playlist comes from and how it is stored and stepped through. Launches of
 * Audio519540 through ScreenTest.launch show the three sources: the stub server, the saved JSON
 * file, and the resource arrays when offline. Playlists built directly check the manager's save
 * and load and the next and previous rules. Tests that need the server start it themselves and
 * stop it in finally, so the other tests run without one.
 */
package com.jalvaro.laguthevirgin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.AudioStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same three names fill all four track arrays in setTracks.
     */
    private static final String[] FILES = { "a.wav", "b.wav", "c.wav" };

    private static int rows(final Audio519540 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static File playlistFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio519540_playlist.json");
    }

    private static Playlist playlist(final Playlist.Mode mode, final Playlist.RepeatMode repeatMode) {
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "test";
        builder.mode = mode;
        builder.repeatMode = repeatMode;
        // Every built playlist has id "test", three file tracks and the given mode and repeat
        // mode, and its cursor starts at 0.
        return builder.setTracks(FILES, FILES, FILES, new String[] { "file", "file", "file" }).build();
    }

    @Before
    public void reset() {
        AndroidSystem.reset();
    }

    @Test
    public void expandedListIsSavedAndReloadedWithin24HoursAndExpandedAgainWhenStale() throws Exception {
        final AudioStubServer server = AndroidSystem.startServer();
        try {
            // The first launch with the server running expands the list and writes the playlist
            // file.
            ScreenTest.launch();
        }
        finally {
            server.stop();
        }
        assertTrue(playlistFile().exists());
        // the server is gone: only a load from the file still shows the M3U's two entries
        assertEquals(6, rows(ScreenTest.launch().get()));
        assertEquals(LoadStatus.SAVED, Audio519540_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // Backdates the file by 25 hours, one hour past the 24-hour limit, so the next launch
        // treats it as stale.
        playlistFile().setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        // stale: expanded again, and the unreachable M3U stays one entry
        assertEquals(5, rows(ScreenTest.launch().get()));
    }

    @Test
    public void refreshExpandsAgainAndStopsItsSpinner() throws Exception {
        final AudioStubServer server = AndroidSystem.startServer();
        try {
            final Audio519540 activity = ScreenTest.launch().get();
            final MenuItem refresh = ScreenTest.optionsMenu(activity).findItem(R.id.refresh);
            // The file is deleted first, so its presence after the refresh shows the refresh wrote
            // it again.
            playlistFile().delete();
            activity.onOptionsItemSelected(refresh);
            // The spinner shows as the expanded action view while the refresh is pending and
            // collapses once run has let it finish.
            assertTrue(refresh.isActionViewExpanded());
            AndroidSystem.run();
            assertFalse(refresh.isActionViewExpanded());
            assertTrue(playlistFile().exists());
            assertEquals(6, rows(activity));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void offlineTheListIsBuiltFromTheResourceArrays() {
        final ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the list comes from the resource arrays: 5 rows, no refresh item
        // and no saved file.
        shadowOf(manager).setActiveNetworkInfo(null);
        final Audio519540 activity = ScreenTest.launch().get();
        assertEquals(5, rows(activity));
        assertNull(ScreenTest.optionsMenu(activity).findItem(R.id.refresh));
        assertFalse(playlistFile().exists());
    }

    @Test
    public void shuffleOrderAndCursorSurviveSaveAndLoadThroughTheManager() {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist saved = playlist(Playlist.Mode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The cursor is set to 2 before saving; the current playlist is cleared to null before
        // loading, so everything compared afterwards comes from the file.
        saved.setCurrentIndex(2);
        Audio519540_PlaylistManager.setCurrentPlaylist(saved);
        context.startService(new Intent("com.jalvaro.laguthevirgin.Audio519540.PlaylistManager.action.SAVE", null, context, Audio519540_PlaylistManager.class)
                .putExtra("com.jalvaro.laguthevirgin.PlaylistManager.extra.FILENAME", "Audio519540_playlist.json"));
        AndroidSystem.run();
        Audio519540_PlaylistManager.setCurrentPlaylist(null);
        context.startService(Audio519540_PlaylistManager.createLoadIntent(context, "Audio519540_playlist.json"));
        AndroidSystem.run();
        final Playlist loaded = Audio519540_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.isSameAs(saved));
    }

    @Test
    public void aFileThatIsNotAPlaylistIsNotLoaded() throws Exception {
        try (FileOutputStream out = new FileOutputStream(playlistFile())) {
            // Writes bytes that are not JSON, so load must end in FAILED with nothing loaded.
            out.write("not json".getBytes("UTF-8"));
        }
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(RuntimeEnvironment.getApplication(), "Audio519540_playlist.json");
        assertEquals(Playlist.PlaylistFile.FileState.FAILED, file.state);
        assertFalse(file.isLoaded());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist off = playlist(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Sequential with repeat off, starting at 0: track ends go to 1, then 2, then -1 at the
        // end with the cursor left at 2. A manual next from there wraps to 0, and previous from 0
        // wraps to 2.
        assertEquals(1, off.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, off.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.previous());

        final Playlist one = playlist(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // Repeat one replays index 0 on a track end, but a manual next still moves on to 1.
        assertEquals(0, one.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, one.next(Playlist.AdvanceReason.MANUAL));

        final Playlist all = playlist(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // Repeat all turns the end of the last track, index 2, into a wrap to 0.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_END));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        final Playlist shuffled = playlist(Playlist.Mode.SHUFFLE, Playlist.RepeatMode.OFF);
        // With the order [2, 0, 1] and the cursor on 2, the first place in the order, track ends
        // go to 0, then 1, then -1. Previous from 1 gives 0, and previous from 2 wraps to 1, the
        // last in the order.
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        shuffled.setCurrentIndex(2);
        assertEquals(0, shuffled.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(1, shuffled.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(-1, shuffled.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, shuffled.previous());
        shuffled.setCurrentIndex(2);
        assertEquals(1, shuffled.previous());
    }
}
