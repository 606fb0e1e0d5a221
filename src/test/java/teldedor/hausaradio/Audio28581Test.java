package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static teldedor.hausaradio.ScreenDriver.idle;
import static teldedor.hausaradio.ScreenDriver.text;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio28581 as the home screen opens it; its feed and the live stream's status page on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio28581Test {
    private static final String NEWS = "http://example.com/audio28581/news.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio28581> d;

    @Before
    public void setUp() throws IOException {
        d = new ScreenDriver<>(Audio28581.class, Audio28581_PlaylistManager.class,
                intent -> Robolectric.buildIntentService(Audio28581_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent),
                screen -> screen.infoTask);
    }

    @After
    public void tearDown() {
        d.finish();
    }

    /** Whether the user lets the app change system settings (the sounds). */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void homeScreenOpensItWithItsTracksExpandedFirstThenLoadedFromTheSavedPlaylist() {
        d.checkTracksListed("Live radio", "Station jingle", "News", "One", "Two");
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimesAndTheControlsWork() {
        d.checkPlayback(2, NEWS, "http://example.com/one.mp3");
    }

    @Test
    public void shuffleAndRepeatSetFromTheMenuAreKeptAfterARestart() {
        d.open();
        d.pick(R.id.shuffle_mode_on);
        d.pick(R.id.repeat_mode_single);
        d.checkShuffleAndRepeatOneKept();
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsPlaying() {
        d.checkGoToCurrentTrackWithNone();
    }

    @Test
    public void refreshExpandsTheArraysAgainWithASpinnerMeanwhile() {
        d.checkRefresh();
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusPage() throws Exception {
        d.checkLiveTrackInfo(0);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        d.checkFileTrackInfo(2, NEWS);
    }

    @Test
    public void soundsAreSetFromTheContextMenuThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        d.open();
        d.contextMenu(1, R.string.audio_context_menu_ringtone);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(d.screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(d.screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(d.screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.screen.onRequestPermissionsResult(shadowOf(d.screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        d.runServices();

        d.contextMenu(1, R.string.audio_context_menu_notification_sound);
        d.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, d.ringtoneRequests.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent set = d.ringtoneRequests.get(i);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem item = set.getParcelableExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM");
            assertEquals("audio28581_jingle.mp3", item.uri);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void shareSendsTheChosenTrackOrTheAppWhenNoneIsCurrent() {
        d.checkShare(2, NEWS);
    }

    @Test
    public void anEmptyStatusResultShowsTheTitleOnlyAndAFailingPageIsNotFetchedAgain() throws Exception {
        d.station.statusCode = 404;
        d.open();
        View info = d.trackInfo(0);
        assertEquals("Live radio", text(info, R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            assertNull(text(info, id));
        }
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live radio", text(d.trackInfo(0), R.id.title_text));
        assertEquals(1, Collections.frequency(d.station.requests, "/7.html"));
    }

    @Test
    public void contextMenuOffersTheRingtoneOnlyOnAPhone() {
        d.open();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), d.contextMenuTitles(0));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(d.contextMenuTitles(0).contains("Set as ringtone"));
    }
}
