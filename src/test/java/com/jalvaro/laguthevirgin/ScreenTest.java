/*
 * Checks what the Audio519540 screen shows and keeps across launches: the toolbar title, the "No
 * track" start state, the six-row list, the options menu, a row's context dialog, and the shuffle
 * and repeat buttons with their toasts. launch and optionsMenu are package-visible so PlaylistTest
 * can reuse them.
 */
package com.jalvaro.laguthevirgin;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @ClassRule
    public static final ExternalResource SERVER = AndroidSystem.server();

    /**
     * Binds the screen's services before building, then runs pending work. It returns the
     * controller so callers can either get the activity or drive its lifecycle.
     */
    static ActivityController<Audio519540> launch() {
        AndroidSystem.bindScreenServices();
        final ActivityController<Audio519540> controller = Robolectric.buildActivity(Audio519540.class).setup();
        AndroidSystem.run();
        return controller;
    }

    static Menu optionsMenu(final Audio519540 activity) {
        // Invalidating and then running makes the toolbar rebuild its menu, so checked states
        // reflect the latest choices before the menu is read.
        activity.invalidateOptionsMenu();
        AndroidSystem.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String trackTitle(final Audio519540 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Before
    public void reset() {
        AndroidSystem.reset();
    }

    @Test
    public void opensWithTitleControlsAndExpandedList() {
        final Audio519540 activity = launch().get();
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("No track", trackTitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // two assets, the remote file, the stream, and the M3U's two files
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void optionsMenuHasItsItemsAndGoToCurrentTrackToasts() {
        final Audio519540 activity = launch().get();
        final Menu menu = optionsMenu(activity);
        for (final int id : new int[] { R.id.share, R.id.refresh, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode }) {
            assertTrue(menu.findItem(id) != null);
        }
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackContextMenuOffersInfoSoundsAndShare() {
        final Audio519540 activity = launch().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // A long click on the third row, the remote tone, opens the context dialog; its item
        // titles are read back from the list adapter.
        list.getChildAt(2).performLongClick();
        final ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 4, 4);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://localhost:8700/remote_tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndAreKeptAcrossLaunches() {
        final Audio519540 activity = launch().get();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Starting from off, each press of the repeat button goes one, all, off, one, so the
        // screen ends on single with shuffle on. The second launch's menu must show both choices
        // as checked.
        final String[] repeatToasts = { "Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song" };
        for (final String toast : repeatToasts) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        final Audio519540 second = launch().get();
        final Menu menu = optionsMenu(second);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Menu choices must also stick: after picking repeat all and shuffle off, rebuilt menus
        // show them checked.
        second.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        second.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertTrue(optionsMenu(second).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu(second).findItem(R.id.shuffle_mode_off).isChecked());
    }
}
