package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio28581 as the home screen opens it; its feed and the live stream's status page on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio28581Test {
    private static final String NEWS = "http://example.com/audio28581/news.mp3";
    private static final String STATUS = "<html><body>12,1,40,500,9,128,Artist - Song</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    private volatile String episodes = "<item><title>One</title><enclosure url=\"http://example.com/one.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/two.mp3\"/></item>";
    private volatile int statusCode = 200;
    private HttpServer server;
    private ProxySelector oldProxySelector;
    private AudioService audioService;
    private ActivityController<Audio28581> opened;
    private Audio28581 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean feed = path.equals("/audio28581/feed.xml");
            byte[] body = (feed ? "<rss><channel><title>Shows</title>" + episodes + "</channel></rss>"
                    : STATUS).getBytes("UTF-8");
            exchange.sendResponseHeaders(feed ? 200 : statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        oldProxySelector = Loopback.route(server);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @After
    public void tearDown() {
        close();
        ProxySelector.setDefault(oldProxySelector);
        server.stop(0);
    }

    /** Leaves the open screen (its receivers stay registered with the broadcast manager until then). */
    private void close() {
        if (opened != null) {
            opened.pause().stop().destroy();
        }
    }

    /** Picks the screen on the home screen, opens it as asked and runs what it starts. */
    private void open() {
        close();
        opened = HomeScreen.open(Audio28581.class);
        screen = opened.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        runServices();
    }

    /** Runs the services the screen started, and what they start, until none is left. */
    private void runServices() {
        Intent intent;
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio28581_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio28581_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                ringtoneRequests.add(intent);
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
    }

    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Whether the user lets the app change system settings (the sounds). */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void pick(int menuItemId) {
        optionsMenu().performIdentifierAction(menuItemId, 0);
        runServices();
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
        runServices();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void contextMenu(int row, int title) {
        List<String> titles = contextMenuTitles(row);
        int index = titles.indexOf(screen.getString(title));
        assertTrue(titles.toString(), index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        runServices();
    }

    private List<String> contextMenuTitles(int row) {
        return HomeScreen.contextMenuTitles(list.getChildAt(row));
    }

    private String rowTitle(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
    }

    /** The track info dialog for this row, once its fetch has ended. */
    private View trackInfo(int row) throws Exception {
        contextMenu(row, R.string.audio_context_menu_track_info);
        AsyncTask<?, ?, ?> task = screen.infoTask;
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        idle();
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
    }

    /** The text of a shown view, "" for a shown button, null if hidden. */
    private static String text(View view, int id) {
        View shown = view.findViewById(id);
        if (shown.getVisibility() != View.VISIBLE) {
            return null;
        }
        return shown instanceof TextView ? ((TextView) shown).getText().toString() : "";
    }

    @Test
    public void homeScreenOpensItWithItsTracksExpandedFirstThenLoadedFromTheSavedPlaylist() {
        open();
        assertEquals(screen.getString(R.string.Audio28581_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Live radio", rowTitle(0));
        assertEquals("News", rowTitle(2));
        assertEquals("Two", rowTitle(4));
        assertTrue(app.getFileStreamPath("Audio28581_playlist.json").exists());

        episodes = "";
        open();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("One", rowTitle(3));
        assertEquals(Collections.singletonList("/audio28581/feed.xml"), requests);
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimesAndTheControlsWork() {
        for (String uri : new String[]{NEWS, "http://example.com/one.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        open();
        View controls = screen.findViewById(R.id.music_controls);
        list.getChildAt(2).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("News", text(controls, R.id.track_title));
        assertEquals("1:30", text(controls, R.id.time_total));
        assertNull(text(controls, R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        assertNull(text(controls, R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());

        click(R.id.next);
        assertEquals("One", text(controls, R.id.track_title));
        click(R.id.prev);
        assertEquals("News", audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) controls.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", text(controls, R.id.time_current));

        pick(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        assertEquals("0:00", text(controls, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetFromTheMenuAreKeptAfterARestart() {
        open();
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_single);

        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsPlaying() {
        open();
        pick(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheArraysAgainWithASpinnerMeanwhile() {
        open();
        episodes += "<item><title>Three</title><enclosure url=\"http://example.com/three.mp3\"/></item>";
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());

        runServices();
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Three", rowTitle(5));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusPage() throws Exception {
        open();
        View info = trackInfo(0);
        assertTrue(requests.contains("/7.html"));
        assertEquals("Live radio\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reporter");
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bulletins");
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        View info = trackInfo(2);
        assertEquals("News", text(info, R.id.title_text));
        assertEquals("Reporter", text(info, R.id.artist_text));
        assertEquals("Bulletins", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("The latest news", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void soundsAreSetFromTheContextMenuThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(1, R.string.audio_context_menu_ringtone);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, ringtoneRequests.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent set = ringtoneRequests.get(i);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra("teldedor.hausaradio.SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem item = set.getParcelableExtra("teldedor.hausaradio.SetRingtoneService.AUDIO_ITEM");
            assertEquals("audio28581_jingle.mp3", item.uri);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void shareSendsTheChosenTrackOrTheAppWhenNoneIsCurrent() {
        open();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to News " + NEWS, share.getStringExtra(Intent.EXTRA_TEXT));

        pick(R.id.share);
        assertEquals("Listening to Hausa Radio",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEmptyStatusResultShowsTheTitleOnlyAndAFailingPageIsNotFetchedAgain() throws Exception {
        statusCode = 404;
        open();
        View info = trackInfo(0);
        assertEquals("Live radio", text(info, R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            assertNull(text(info, id));
        }
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live radio", text(trackInfo(0), R.id.title_text));
        assertEquals(1, Collections.frequency(requests, "/7.html"));
    }

    @Test
    public void contextMenuOffersTheRingtoneOnlyOnAPhone() {
        open();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenuTitles(0));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenuTitles(0).contains("Set as ringtone"));
    }
}
