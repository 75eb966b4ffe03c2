/*
 * Checks the activity's track-info dialog against the stub HTTP server. It covers parsing of
 * Shoutcast-style status pages, the stream dialog's title, listener and bitrate lines, and the
 * scroll position across a recreation. It also covers an info load that is still pending when the
 * activity is recreated, and the file descriptions together with the fallback when the status page
 * can't be fetched. Every test resets AndroidSystem and starts a fresh AudioStubServer, which is
 * stopped after the test, so the test that stops the server early leaves the others unaffected.
 * SetRingtoneTest also uses contextItem and launch.
 */
package com.jalvaro.laguthevirgin;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.AudioStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// A small screen, so the info dialog's text is taller than its window and scrolls.
@Config(qualifiers = "w320dp-h240dp")
public class TrackInfoTest {
    private AudioStubServer server;

    @Before
    public void start() throws Exception {
        AndroidSystem.reset();
        this.server = AndroidSystem.startServer();
    }

    @After
    public void stop() {
        this.server.stop();
    }

    /**
     * The item id carries the track position and the group picks the action: here 6 opens the info
     * dialog, and SetRingtoneTest uses 1, 2 and 3 for ringtone, notification and alarm.
     */
    static RoboMenuItem contextItem(final int group, final int index) {
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * bindScreenServices has to come before setup(), which runs the activity from create through
     * resume in one call; AndroidSystem.run() follows before the activity is returned.
     */
    static Audio519540 launch(final ActivityController<Audio519540> controller) {
        AndroidSystem.bindScreenServices();
        final Audio519540 activity = controller.setup().get();
        AndroidSystem.run();
        return activity;
    }

    /**
     * Opens the info dialog for a track and waits, with a 10000 limit, until a showing dialog's
     * title begins with the expected title. Matching the title keeps an earlier or still-loading
     * dialog from ending the wait. Any previous dialog is cancelled first so the new one is
     * prepared afresh.
     */
    private static Dialog showInfo(final Audio519540 activity, final int index, final String title) {
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().cancel();
            // Robolectric's showDialog calls onPrepareDialog only when it creates the dialog.
            activity.removeDialog(2);
        }
        activity.onContextItemSelected(contextItem(6, index));
        AndroidSystem.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Missing or non-VISIBLE views read as empty, so a hidden section, such as the status
        // lines after a failed page, compares equal to "".
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    @Test
    public void parsesStatusPages() {
        final TrackMetadata metadata = MetadataFetchTask.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>5,1,9,32,4,128,Band - Song, Part 2</body></html>");
        assertEquals("Band - Song, Part 2", metadata.getSongTitle());
        assertEquals("5 1 9 32 4 128", metadata.currentListeners + " " + metadata.status + " " + metadata.peakListeners + " "
                + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate);
        // An empty seventh field gives an empty title; a missing seventh field, a non-numeric
        // field or a page without the comma list gives null.
        assertEquals("", MetadataFetchTask.parse("0,0,0,0,0,0,").getSongTitle());
        assertNull(MetadataFetchTask.parse("5,1,9,32,4,128"));
        assertNull(MetadataFetchTask.parse("5,1,nine,32,4,128,Song"));
        assertNull(MetadataFetchTask.parse("<html><body>404 Not Found</body></html>"));
    }

    @Test
    public void streamDialogShowsStatusAndSurvivesRotation() throws Exception {
        final ActivityController<Audio519540> controller = Robolectric.buildActivity(Audio519540.class);
        final Audio519540 activity = launch(controller);
        // getInputStream() alone can return once the headers arrive, and the stub flushes those
        // before counting, so one body byte is read to be sure the status page already shows this
        // listener.
        final HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8700/live").openConnection();
        try {
            // The server counts the listener before it sends the first byte.
            listener.getInputStream().read();
            Dialog dialog = showInfo(activity, 3, "Stub Radio");
            assertEquals("Stub Radio\n\nStub Radio - Test Tone, Live", text(dialog, R.id.title_text));
            // These values trace to the stub's page 1,1,1,32,1,64: status 1 shows as Online, with
            // one listener from one address, peak 1, the fixed max 32 and 64 kbps.
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream with a status page.", text(dialog, R.id.description_text));
            // The small-screen qualifier makes the text taller than the scroll view, so scrolling
            // to 40 must move it; that offset is compared again after recreation.
            dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
            final int scrollY = dialog.findViewById(R.id.scrollview).getScrollY();
            assertTrue(scrollY > 0);
            // recreate() builds a new activity, so the restored dialog is a different instance and
            // is fetched again from ShadowDialog.
            controller.recreate();
            AndroidSystem.run();
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Stub Radio\n\nStub Radio - Test Tone, Live", text(dialog, R.id.title_text));
            assertEquals(scrollY, dialog.findViewById(R.id.scrollview).getScrollY());
        }
        finally {
            // Closes the endless stream even when an assertion above fails.
            listener.disconnect();
        }
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndThePlaylistReloadsFinishesTheInfo() {
        final ActivityController<Audio519540> controller = Robolectric.buildActivity(Audio519540.class);
        // Asks for the first track's info and recreates at once, with no AndroidSystem.run() in
        // between, so the info task is still pending.
        launch(controller).onContextItemSelected(contextItem(6, 0));
        // recreated before the info task's result, while the playlist is loaded again
        controller.recreate();
        final Audio519540 activity = controller.get();
        // the platform restores the showing progress dialog; Robolectric's showDialog keeps no
        // managed dialogs, so its restore is played here
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        // Passes if the First tone info still appears within the limit after the recreation.
        AndroidSystem.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith("First tone"), 10000);
    }

    @Test
    public void filesShowTitleAndDescriptionAndAFailedStatusPageIsNotAskedAgain() {
        // Track 0 comes from the app's assets and track 2 from the server; each showInfo waits for
        // its own title, so a description can't be left over from the previous dialog.
        final Audio519540 activity = launch(Robolectric.buildActivity(Audio519540.class));
        assertEquals("A one-second 440 Hz tone stored with the app.", text(showInfo(activity, 0, "First tone"), R.id.description_text));
        assertEquals("A tone downloaded from the server.", text(showInfo(activity, 2, "Remote tone"), R.id.description_text));
        // With the server stopped, the stream's status page can't be fetched: the title loses its
        // song line, the status section is hidden and reads as empty, the description still shows,
        // and lastBadHtml holds the stream URL.
        this.server.stop();
        final Dialog dialog = showInfo(activity, 3, "Stub Radio");
        assertEquals("Stub Radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream with a status page.", text(dialog, R.id.description_text));
        assertEquals("http://localhost:8700/live", activity.lastBadHtml);
    }
}
