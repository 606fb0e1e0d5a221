/*
 * Shared Robolectric tests for an audio screen opened through HomeScreen, with a loopback server
 * serving the screen's feed and a status page, and a real AudioService bound to the screen.
 * Subclasses name the screen and supply how its playlist manager runs and where its info task is
 * kept. open and runServices hand each started service to its runner until none is left, then lay
 * the list out so rows exist. Tests cover the loaded playlist, playback controls, menu modes,
 * refresh, track info for live and file tracks, and sharing.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * An audio screen as the home screen opens it, its feed and the live stream's status page on
 * loopback. Each screen's test names the screen; its tracks are a live stream, the jingle asset,
 * the news file and the feed, under the lower-case screen name. The sounds are in SoundScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<S extends AndromoActivity> {
    /**
     * Served for every path but the feed; the track info test expects its fields to show as
     * "Listeners: 12 (9 unique)" and the song "Artist - Song".
     */
    private static final String STATUS = "<html><body>12,1,40,500,9,128,Artist - Song</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList because the server thread adds paths while the test thread reads
     * them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    final List<Intent> ringtoneRequests = new ArrayList<>();
    /**
     * Volatile because the server thread reads it on each feed request while tests change it
     * between opens.
     */
    private volatile String episodes = "<item><title>One</title><enclosure url=\"http://example.com/one.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/two.mp3\"/></item>";
    /**
     * Used for every path except the feed, which always gets 200.
     */
    private volatile int statusCode = 200;
    private final Class<S> screenClass;
    private final int titleRes;
    /** The screen's folder on the server and its asset name prefix, such as "audio28581". */
    final String name;
    /**
     * The news file's URL under the screen's folder; it is row 2 of the list.
     */
    private final String news;
    private HttpServer server;
    private ProxySelector oldProxySelector;
    private AudioService audioService;
    private ActivityController<S> opened;
    S screen;
    private RecyclerView list;

    AudioScreenTest(Class<S> screenClass, int titleRes) {
        this.screenClass = screenClass;
        this.titleRes = titleRes;
        name = screenClass.getSimpleName().toLowerCase();
        news = "http://example.com/" + name + "/news.mp3";
    }

    /** Runs one request to the screen's playlist manager. */
    abstract void runPlaylistManager(Intent intent);

    /** The screen's running track info task, if any. */
    abstract AsyncTask<?, ?, ?> infoTask();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Only the exact feed path gets the RSS; every other path, including the status page
            // /7.html, gets STATUS with statusCode.
            boolean feed = path.equals("/" + name + "/feed.xml");
            byte[] body = (feed ? "<rss><channel><title>Shows</title>" + episodes + "</channel></rss>"
                    : STATUS).getBytes("UTF-8");
            exchange.sendResponseHeaders(feed ? 200 : statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        oldProxySelector = Loopback.route(server);
        // This one AudioService instance serves both the binding and the onStartCommand calls in
        // runServices, so tests read its playback state directly.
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
            // Pause, stop and destroy run in lifecycle order so the screen unregisters its
            // receivers.
            opened.pause().stop().destroy();
        }
    }

    /** Picks the screen on the home screen, opens it as asked and runs what it starts. */
    void open() {
        // Closing the previous screen first makes a second open behave like a restart, without two
        // screens receiving broadcasts.
        close();
        opened = HomeScreen.open(screenClass);
        screen = opened.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        runServices();
    }

    /** Runs the services the screen started, and what they start, until none is left. */
    void runServices() {
        Intent intent;
        // idle always returns true, so the main looper is drained before each poll; the loop ends
        // when the started-service queue is empty, and services matching no branch are taken and
        // dropped.
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(screenClass.getName() + "_PlaylistManager")) {
                runPlaylistManager(intent);
            } else if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                ringtoneRequests.add(intent);
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // Measuring and laying out at 480 by 4000 makes the RecyclerView create child views for
        // the rows, which getChildAt in the tests relies on.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
    }

    static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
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
    void contextMenu(int row, int title) {
        List<String> titles = contextMenuTitles(row);
        int index = titles.indexOf(screen.getString(title));
        // The assertion message lists the titles found when the wanted one is missing.
        assertTrue(titles.toString(), index >= 0);
        // The context menu is shown as an AlertDialog list, so the entry is picked by its index in
        // that list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        runServices();
    }

    List<String> contextMenuTitles(int row) {
        return HomeScreen.contextMenuTitles(list.getChildAt(row));
    }

    private String rowTitle(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
    }

    /** The track info dialog for this row, once its fetch has ended. */
    private View trackInfo(int row) throws Exception {
        contextMenu(row, R.string.audio_context_menu_track_info);
        // Waiting up to 20 seconds lets the background fetch finish; the idle that follows
        // delivers its result to the dialog. A null task means none was started.
        AsyncTask<?, ?, ?> task = infoTask();
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        idle();
        // The info dialog is a support AlertDialog, unlike the framework AlertDialog used for the
        // context menu.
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
        assertEquals(screen.getString(titleRes), screen.getSupportActionBar().getTitle());
        // Five rows: the live stream, the jingle, the news file and the feed's two episodes.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Live radio", rowTitle(0));
        assertEquals("News", rowTitle(2));
        assertEquals("Two", rowTitle(4));
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

        // With the feed now empty, the second open must still show the first load's rows, and
        // requests holds the feed path once, from the first open only.
        episodes = "";
        open();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("One", rowTitle(3));
        assertEquals(Collections.singletonList("/" + name + "/feed.xml"), requests);
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleAndTimesAndTheControlsWork() {
        for (String uri : new String[]{news, "http://example.com/one.mp3"}) {
            // A 90000 ms duration, shown as 1:30.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        open();
        View controls = screen.findViewById(R.id.music_controls);
        list.getChildAt(2).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("News", text(controls, R.id.track_title));
        assertEquals("1:30", text(controls, R.id.time_total));
        // While playing, the play button is hidden and pause is shown.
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
        // Seeking to 30000 ms as if by the user moves playback to 30 s, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", text(controls, R.id.time_current));

        pick(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        // Stopping resets the shown current time to 0:00.
        assertEquals("0:00", text(controls, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetFromTheMenuAreKeptAfterARestart() {
        open();
        // Set on the first open; the second open must read them back as checked.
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
        // Right after picking refresh, before any service has run, the item carries an action view
        // as its spinner.
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());

        runServices();
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
        // The third episode makes six rows.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Three", rowTitle(5));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusPage() throws Exception {
        open();
        View info = trackInfo(0);
        // The live row's info fetches the status page /7.html from the server.
        assertTrue(requests.contains("/7.html"));
        // The title is the row's title, a blank line, then the song from the status page.
        assertEquals("Live radio\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        // Tag fields stay hidden for a live track.
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // The shadow retriever's metadata is keyed by the news URL, the same data source the info
        // task opens.
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reporter");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bulletins");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open();
        View info = trackInfo(2);
        assertEquals("News", text(info, R.id.title_text));
        assertEquals("Reporter", text(info, R.id.artist_text));
        assertEquals("Bulletins", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("The latest news", text(info, R.id.description_text));
        // The stream status field stays hidden for a file track.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void shareSendsTheChosenTrackOrTheAppWhenNoneIsCurrent() {
        open();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text joins "Listening to", the track's title and its URI.
        assertEquals("Listening to News " + news, share.getStringExtra(Intent.EXTRA_TEXT));

        pick(R.id.share);
        // With no current track, the app's own name is shared.
        assertEquals("Listening to Hausa Radio",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEmptyStatusResultShowsTheTitleOnlyAndAFailingPageIsNotFetchedAgain() throws Exception {
        // Makes the status page fetch fail with a 404.
        statusCode = 404;
        open();
        View info = trackInfo(0);
        assertEquals("Live radio", text(info, R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            assertNull(text(info, id));
        }
        // Its heading is hidden together with the status text.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        // Opening the dialog again must not fetch the failing page a second time: /7.html appears
        // once in requests.
        assertEquals("Live radio", text(trackInfo(0), R.id.title_text));
        assertEquals(1, Collections.frequency(requests, "/7.html"));
    }
}
