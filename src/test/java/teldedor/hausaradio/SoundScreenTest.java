/*
 * Checks the sound actions of an audio screen's context menu. Setting a ringtone first passes two
 * permission steps: a dialog that sends the user to the system's write-settings screen, then a
 * runtime request for external storage. After both are held, the three sound actions each start
 * SetRingtoneService with their ringtone type and the row's audio item. The ringtone entry appears
 * only while the device reports a phone type.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** An audio screen whose rows offer the sounds: ringtone (on a phone), notification and alarm. */
public abstract class SoundScreenTest<S extends AndromoActivity> extends AudioScreenTest<S> {
    /**
     * Concrete subclasses give the screen class and its title resource, which AudioScreenTest uses
     * to open the screen.
     */
    SoundScreenTest(Class<S> screenClass, int titleRes) {
        super(screenClass, titleRes);
    }

    /** Whether the user lets the app change system settings (the sounds). */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's own uid and package in the shadow
        // AppOpsManager, which is what the screen reads when deciding whether it may change the
        // sounds.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsAreSetFromTheContextMenuThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app-op refused, choosing the ringtone shows a dialog whose positive button
        // (button1) starts the manage-write-settings activity.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(1, R.string.audio_context_menu_ringtone);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        
        // The mode is switched before the settings result is delivered, so the screen sees write
        // access when it resumes and moves on to asking for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant and the callback are both done by hand, because the shadow neither grants nor
        // calls onRequestPermissionsResult by itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the started SetRingtoneService, which is what later makes each default ringtone URI
        // non-null.
        runServices();

        // With both permissions already held, these two actions start the service at once, so the
        // three requests are recorded in the order ringtone, notification, alarm.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, ringtoneRequests.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent set = ringtoneRequests.get(i);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem item = set.getParcelableExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM");
            // Every row's item uri is the screen's name plus "_jingle.mp3", so all three requests
            // carry the same track.
            assertEquals(name + "_jingle.mp3", item.uri);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void contextMenuOffersTheRingtoneOnlyOnAPhone() {
        open();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenuTitles(0));
        // The menu dialog is closed so the next contextMenuTitles call opens a fresh one.
        ShadowDialog.getLatestDialog().dismiss();

        // PHONE_TYPE_NONE makes the device a non-phone, which drops only the ringtone entry.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenuTitles(0).contains("Set as ringtone"));
    }
}
