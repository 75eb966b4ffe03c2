/*
 * Drives the activity's context-menu actions that set a track as ringtone, notification or alarm
 * sound, and checks the outcome in RingtoneManager and MediaStore. One test walks the full
 * permission path: a confirmation dialog, then the write-settings screen, then the storage
 * permission request. After that, the asset's bytes must be readable through the new default
 * notification URI. Another test checks the toast refusals that start no service. The last starts
 * SetRingtoneService directly to copy files from localhost:8700 and watches its local broadcasts.
 * Each test begins with AndroidSystem.reset(), and the class-wide SERVER rule wraps all of them.
 */
package com.jalvaro.laguthevirgin;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The one runtime permission these tests grant, or expect the activity to request.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * As a ClassRule, the ExternalResource's before runs once ahead of the first test and its
     * after runs once after the last, so whatever AndroidSystem.server() sets up is shared by all
     * three tests rather than rebuilt for each.
     */
    @ClassRule
    public static final ExternalResource SERVER = AndroidSystem.server();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets this app's WRITE_SETTINGS app op on the shadow AppOpsManager to MODE_ALLOWED or
     * MODE_ERRORED; the first test denies it before the action and allows it before the settings
     * screen's result comes back.
     */
    private static void allowWriteSettings(final boolean allowed) {
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Before
    public void reset() {
        AndroidSystem.reset();
    }

    @Test
    public void setsANotificationSoundAfterThePermissionSteps() throws Exception {
        // Mounted storage with write access denied, so the action has to stop at the permission
        // steps instead of setting the sound at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        final Audio519540 activity = TrackInfoTest.launch(Robolectric.buildActivity(Audio519540.class));
        // Group 2 is the notification action and item id 0 is the first track (First tone, whose
        // file is first_tone.wav in the assets); its confirmation dialog is answered with the
        // positive button.
        activity.onContextItemSelected(TrackInfoTest.contextItem(2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.run();
        // The positive answer must start the write-settings screen for a result with request code
        // 50, and that same intent is handed back to the activity below.
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Access is granted before RESULT_OK is delivered, so the activity moves on to asking for
        // storage; nothing has been written yet, which is why the default notification URI is
        // still null.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // The permission is granted in the shadow app before the callback, so a later permission
        // check agrees with grantResults, whose 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(app()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
        AndroidSystem.run();
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // The new default notification URI must open through the content resolver to exactly the
        // bytes of the first_tone.wav asset.
        assertArrayEquals(activity.getAssets().open("first_tone.wav").readAllBytes(), activity.getContentResolver().openInputStream(sound).readAllBytes());
        // Reads back the MediaStore row behind that URI: title, relative path, and the ringtone,
        // notification, alarm and pending flags, in that order.
        try (Cursor row = activity.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.IS_PENDING }, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Expected: title First tone, folder Notifications/, only IS_NOTIFICATION set, and
            // IS_PENDING 0, so the entry was published once written rather than left pending.
            assertEquals("First tone Notifications/ 0 1 0 0", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2) + " "
                    + row.getInt(3) + " " + row.getInt(4) + " " + row.getInt(5));
        }
    }

    @Test
    public void refusesStreamsMissingStorageAndRingtonesWithoutTelephony() {
        // Storage is granted before launch and mounted after it, so the first two refusals can
        // only come from the stream and telephony checks; each change stays in force for the later
        // calls.
        shadowOf(app()).grantPermissions(STORAGE);
        final Audio519540 activity = TrackInfoTest.launch(Robolectric.buildActivity(Audio519540.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 (notification) with item 3, the live stream.
        assertRefused(activity, 2, 3, "A live stream cannot be set as notification sound");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Group 1 (ringtone) for the first track, once the phone type reads PHONE_TYPE_NONE.
        assertRefused(activity, 1, 0, "This device has no telephony: unable to set a ringtone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Group 3 (alarm) with storage reported removed; telephony is still none here, yet the
        // expected toast is the storage one.
        assertRefused(activity, 3, 0, "No external storage: unable to set the alarm sound");
    }

    /**
     * Checks the refusal toast and that no service start is queued; peekNextStartedService does
     * not consume the queue, so a start left by an earlier call would also fail every later check.
     */
    private static void assertRefused(final Audio519540 activity, final int group, final int index, final String toast) {
        activity.onContextItemSelected(TrackInfoTest.contextItem(group, index));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void copiesARemoteFileAndReportsAFailedFetch() throws Exception {
        // Collects, in arrival order, the part of each broadcast action after its last dot, so
        // ...SetRingtoneService.ERROR is stored as ERROR.
        final List<String> reports = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.jalvaro.laguthevirgin.SetRingtoneService.ERROR");
        // An intent with no categories still matches this filter; adding DEFAULT lets it also
        // match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                reports.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // remote_tone.wav sits in stubs/media, so the alarm URI must read back byte for byte the
        // same as that file, opened here by a path relative to the working directory.
        setAlarm("http://localhost:8700/remote_tone.wav");
        final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM);
        assertArrayEquals(new FileInputStream("stubs/media/remote_tone.wav").readAllBytes(), app().getContentResolver().openInputStream(alarm).readAllBytes());
        // The server answers this name with 404, so the fetch fails, the alarm default keeps the
        // earlier URI, and an ERROR broadcast follows RINGTONE_SET.
        setAlarm("http://localhost:8700/missing.wav");
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
        assertEquals("[RINGTONE_SET, ERROR]", reports.toString());
    }

    /**
     * Starts SetRingtoneService directly, skipping the activity's checks and permission steps,
     * with a REMOTE_FILE item for uri, an empty AUDIO_FOLDER and TYPE_ALARM; the assertions after
     * each call rely on AndroidSystem.run() having let the service finish.
     */
    private static void setAlarm(final String uri) {
        app().startService(new Intent(app(), SetRingtoneService.class)
                .putExtra("com.jalvaro.laguthevirgin.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.Type.REMOTE_FILE))
                .putExtra("com.jalvaro.laguthevirgin.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.jalvaro.laguthevirgin.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        AndroidSystem.run();
    }
}
