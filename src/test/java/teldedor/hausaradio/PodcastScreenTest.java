/*
 * Drives a podcast list screen and its episode screen under Robolectric against a local HTTP
 * server that serves the feed and a fixed audio body, so each subclass only names its two activity
 * classes and its title. setUp starts the server, routes traffic to it, registers the caches,
 * creates one audio service and one cache service, and makes both bindable; tearDown releases any
 * stalled download, destroys the opened screens and stops the server. Started services are only
 * recorded by the shadow application, so runServices takes each started intent and hands it to the
 * matching service, looping until none is left. Every helper that clicks calls runServices
 * afterwards. With slowDownloads set, the second episode's download runs on its own thread and
 * stalls halfway, coordinated through two latches, so progress and cancellation can be tested.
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
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A podcast screen and its episode screen as the home screen opens them; the feed and episodes on
 * loopback. Each screen's test names the two screens; the feed is the screen's one track, under the
 * lower-case screen name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PodcastScreenTest<L extends AndromoActivity, E extends AndromoActivity> {
    /**
     * Body served for every path other than the feed. Its 50000 bytes let the slow path send 25000
     * bytes, stall, and then send the other 25000.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths the server received, in order. The list is copy-on-write because server threads add to
     * it while the test reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Counted down once the server has sent the first half of two under slowDownloads.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds back the second half of two until finishDownload or tearDown counts it down.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final Class<L> listClass;
    private final Class<E> episodeClass;
    private final int titleRes;
    /**
     * Feed path under the lower-case list class name, for example /podcast9913/feed.xml.
     */
    private final String feed;
    final String one;
    final String two;
    /**
     * Items placed inside the feed body. The field is volatile because the server thread reads it
     * after a test changes it.
     */
    volatile String episodes;
    /** Downloads run on a thread of their own, and two's stops halfway until rest is counted down. */
    private boolean slowDownloads;
    /**
     * Kept so that a cancel intent reaches the same instance that is running the download.
     */
    private FileDownloader downloader;
    /**
     * Thread running a slow download; finishDownload and tearDown join it.
     */
    private Thread download;
    private HttpServer server;
    /**
     * The default selector returned by Loopback.route, restored in tearDown.
     */
    private ProxySelector oldProxySelector;
    /**
     * Created once in setUp and used for both binding and started commands, so assertions see the
     * same instance the screens drive.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    ActivityController<L> opened;
    ActivityController<E> episodeOpened;
    L screen;
    E episodeScreen;
    RecyclerView list;

    /**
     * Derives the feed path and the two episode URIs from the list class name. It fills the
     * default feed with two episodes dated in RFC 822 form.
     */
    PodcastScreenTest(Class<L> listClass, Class<E> episodeClass, int titleRes) {
        this.listClass = listClass;
        this.episodeClass = episodeClass;
        this.titleRes = titleRes;
        String name = listClass.getSimpleName().toLowerCase();
        feed = "/" + name + "/feed.xml";
        one = "http://example.com/" + name + "/one.mp3";
        two = "http://example.com/" + name + "/two.mp3";
        episodes = episode("One", one, "Mon, 01 Jun 2020 12:00:00 GMT", "The first")
                + episode("Two", two, "Tue, 02 Jun 2020 12:00:00 GMT", "The second");
    }

    /**
     * Builds one RSS item whose enclosure is typed audio/mpeg. The values are inserted unescaped,
     * so they must be plain text without < or &.
     */
    static String episode(String title, String uri, String date, String description) {
        return "<item><title>" + title + "</title><pubDate>" + date + "</pubDate><description>" + description
                + "</description><enclosure url=\"" + uri + "\" type=\"audio/mpeg\"/></item>";
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        oldProxySelector = Loopback.route(server);
        // Storage starts mounted; one test switches it to removed before opening the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the shared audio cache file and the per-screen one, for example
        // Podcast9913_cache.dat, before the services are created.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(listClass.getSimpleName() + "_cache.dat", null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Maps each START intent to the service already created here, so a screen that binds gets
        // that instance's binder.
        bindable(audioService, "teldedor.hausaradio.audio.action.START");
        bindable(cacheService, "teldedor.hausaradio.AudioCache.action.START");
        for (String uri : new String[]{one, two}) {
            // Gives both episode URIs a 90000 ms duration and no preparation delay, so the shadow
            // player can prepare them. playFor(91) relies on this length to reach the second
            // episode.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        // Releases a download stalled at half first. Otherwise the server thread would hold until
        // its own 10-second wait runs out before the join could finish.
        rest.countDown();
        if (download != null) {
            download.join(10000);
        }
        // Either controller may be null: a test may never have opened that screen, or it may have
        // destroyed the screen itself and cleared the field.
        for (ActivityController<?> controller : Arrays.asList(episodeOpened, opened)) {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
        ProxySelector.setDefault(oldProxySelector);
        server.stop(0);
    }

    /**
     * Answers every path. The feed path gets the RSS body wrapped around episodes, any other path
     * gets the AUDIO bytes, and the length is always sent up front.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        boolean isFeed = path.equals(feed);
        byte[] body = isFeed ? ("<rss><channel><title>Shows</title>" + episodes + "</channel></rss>").getBytes("UTF-8")
                : AUDIO;
        exchange.getResponseHeaders().set("Content-Type", isFeed ? "text/xml" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only two's download is split. Half goes out, halfSent signals it, and the rest waits
            // on rest for up to 10 seconds.
            if (slowDownloads && path.endsWith("/two.mp3")) {
                out.write(body, 0, body.length / 2);
                out.flush();
                halfSent.countDown();
                rest.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                out.write(body);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Lets the screens bind the service with the START intent they use. */
    private void bindable(Service service, String start) {
        ComponentName name = new ComponentName(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(start).setComponent(name), name, service.onBind(null));
    }

    /** Picks the screen on the home screen and opens it. */
    void open() {
        opened = HomeScreen.open(listClass);
        screen = opened.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Runs the services the screen started, so the feed is loaded and the list is laid out
        // before any assertion.
        runServices();
    }

    /** Taps the row: the list screen goes to the back and the episode's screen opens. */
    void openEpisode(int row) {
        list.getChildAt(row).performClick();
        // The tap only records the intent, so the episode activity is built from that intent by
        // hand below.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the list screen mirrors it going to the back. The services it
        // triggers run before the episode screen starts.
        opened.pause().stop();
        runServices();
        episodeOpened = Robolectric.buildActivity(episodeClass, intent).setup();
        episodeScreen = episodeOpened.get();
        runServices();
    }

    /** Runs the services the screens started, and what those start, until none is left. */
    @SuppressWarnings("unchecked")
    void runServices() {
        Intent intent;
        // idle() always returns true. It sits in the condition so the main looper drains before
        // each next intent is taken.
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (slowDownloads && name.equals(FileDownloader.class.getName())) {
                runSlowly(intent);
            } else {
                try {
                    // Any other started class is treated as an IntentService and run to completion
                    // on this thread. A class name that can't be found fails the test.
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create()
                            .handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (list != null) {
            // Measures the list and lays it out at 480 by 4000, so that its rows exist as children
            // for getChildAt; that height leaves room for the few rows these feeds have.
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
        }
    }

    /** Starts a download on a thread; a cancel goes to the same downloader. */
    private void runSlowly(final Intent intent) {
        // A cancel must reach the downloader already running, so a download has to have started
        // first.
        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            downloader.onStartCommand(intent, 0, 2);
            return;
        }
        downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // onHandleIntent blocks on the server's stall on this thread, so the test thread stays
        // free.
        download = new Thread(() -> downloader.onHandleIntent(intent));
        download.start();
    }

    /** Waits until the running download has fetched half of two and said so. */
    private void awaitHalfDownloaded() throws InterruptedException {
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The server having sent half is not enough. The cache service must also report
        // DOWNLOADING, and waitFor idles the main looper so that can happen.
        waitFor(() -> cacheService.getStatus(two) == CacheItem.CacheState.DOWNLOADING);
    }

    /** Lets the main thread run until the condition holds, while other threads work towards it. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times with 10 ms between tries, about 5 seconds in all, then returns
        // without failing; callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Releases the stalled half, waits up to 10 seconds for the download thread to end, then runs
     * the services it started.
     */
    private void finishDownload() throws InterruptedException {
        rest.countDown();
        download.join(10000);
        runServices();
    }

    /**
     * Drains the main looper. The constant true lets the call sit inside loop conditions.
     */
    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Lets the player play on for this long. */
    static void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The visibilities the view shows over two seconds. */
    private static Set<Integer> visibilities(View view) {
        Set<Integer> seen = new HashSet<>();
        // Four samples 500 ms apart cover two seconds. A blinking view leaves both VISIBLE and
        // INVISIBLE in the set, while a steady view leaves only one value.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view.getVisibility());
        }
        return seen;
    }

    private static Menu optionsMenu(android.app.Activity activity) {
        // The menu is read from the screen's toolbar view.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void pick(android.app.Activity activity, int menuItemId) {
        // The action is performed by item id, and runServices then lets it take effect.
        optionsMenu(activity).performIdentifierAction(menuItemId, 0);
        runServices();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void contextMenu(int row, int title) {
        contextMenu(list.getChildAt(row), title);
    }

    /** The same on any view with a context menu. */
    void contextMenu(View view, int title) {
        List<String> titles = HomeScreen.contextMenuTitles(view);
        // Titles are matched as text against the resource string. When the title is absent, the
        // assertion message lists what the menu offered.
        int index = titles.indexOf(app.getString(title));
        assertTrue(titles.toString(), index >= 0);
        // Picks by position in the latest AlertDialog, so the menu for this view must be the
        // dialog most recently shown.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        runServices();
    }

    String rowText(int row, int id) {
        return text(list.getChildAt(row), id);
    }

    /** The text of a shown view, null if hidden. */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Returns null for INVISIBLE as well as GONE, since anything other than VISIBLE counts as
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String episodeText(int id) {
        // Searches the whole window from the decor view, so views outside the content area are
        // found too.
        return text(episodeScreen.getWindow().getDecorView(), id);
    }

    private void setPlayMode(PlayerType mode) {
        // Opens the settings through the menu, then builds the settings activity from the recorded
        // intent.
        pick(screen, R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        ActivityController<PodcastPreferences> settings = Robolectric.buildActivity(PodcastPreferences.class, intent)
                .setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(mode.name());
        // Closing the settings and restarting the list screen mirrors coming back from settings
        // before the next step.
        settings.pause().stop().destroy();
        opened.restart().resume();
        runServices();
    }

    @Test
    public void homeScreenOpensItWithTheFeedsEpisodesAndRefreshFetchesTheFeedAgain() {
        open();
        assertEquals(screen.getString(titleRes), screen.getSupportActionBar().getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("One", rowText(0, R.id.title_text));
        assertEquals("Jun 1, 2020", rowText(0, R.id.date_text));
        assertEquals("The second", rowText(1, R.id.description_text));
        // Opening requested the feed once and nothing else.
        assertEquals(Collections.singletonList(feed), requests);

        // Adds a third item with an ISO date and a URI derived from one's, ending in three.mp3,
        // for the refresh to pick up.
        episodes += episode("Three", one.replace("one", "three"), "2020-06-03T12:00:00Z", "");
        optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs, its menu item carries an action view. The view is gone once the
        // services have loaded the feed.
        assertNotNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Three", rowText(2, R.id.title_text));
        assertEquals(Arrays.asList(feed, feed), requests);
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStopsAnEpisode() {
        open();
        contextMenu(0, R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(one, audioService.getCurrentItem().uri);
        assertTrue(audioService.isStreaming());

        // After five seconds of play, rewinding must bring the position under one second and reset
        // the cached position to 0.
        playFor(5);
        contextMenu(0, R.string.audio_context_menu_rewind);
        assertTrue(audioService.getCurrentPosition() < 1000);
        assertEquals(0, cacheService.getPosition(one));
        contextMenu(0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        contextMenu(0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void contextMenuPlaysADownloadedEpisodeFromTheCacheAndDeletesIt() throws Exception {
        open();
        // Downloads one through runServices. The local file then needs its own media info before
        // the shadow player can prepare it.
        cacheService.downloadFile(one, false);
        runServices();
        String file = cacheService.getFilePath(one);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(90000, 0));

        contextMenu(0, R.string.audio_context_menu_play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertTrue(audioService.isPlayingCachedFile());

        contextMenu(0, R.string.audio_context_menu_delete);
        // Waits up to about 5 seconds for the cache to drop the file before checking the file and
        // the toast.
        waitFor(() -> !cacheService.hasCachedFile(one));
        idle();
        assertFalse(new File(file).exists());
        assertFalse(cacheService.hasCachedFile(one));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws Exception {
        // The download must stall, so that the cancel arrives while two is half fetched.
        slowDownloads = true;
        open();
        cacheService.downloadFile(two, false);
        runServices();
        awaitHalfDownloaded();

        contextMenu(1, R.string.audio_context_menu_cancel_download);
        // The cancel is sent before the rest is released. The download must then end CANCELLED,
        // with no file left behind.
        finishDownload();
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getStatus(two));
        assertFalse(new File(cacheService.getFilePath(two)).exists());
    }

    @Test
    public void contextMenuSharesTheEpisode() {
        open();
        contextMenu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row's share text adds the channel title and the formatted date from the feed.
        assertEquals("Listening to One (Shows, Jun 1, 2020) " + one, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSetsRepeatKeepsShuffleOffGoesToTheCurrentEpisodeStopsAndShares() {
        open();
        pick(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        pick(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);

        contextMenu(1, R.string.audio_context_menu_stream);
        pick(screen, R.id.share);
        // Shared from the list menu while two streams, the text has no channel or date.
        assertEquals("Listening to Two " + two, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(screen, R.id.goto_current_track);
        Intent current = shadowOf(screen).getNextStartedActivity();
        assertEquals(episodeClass.getName(), current.getComponent().getClassName());
        // Index 1 is two, the episode now streaming.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        pick(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void aRefreshKeepsTheRepeatModeChosenInTheMenu() {
        open();
        pick(screen, R.id.repeat_mode_all);
        pick(screen, R.id.refresh);
        // The refresh reloads the feed, and the repeat mode chosen before it must still hold.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    @Test
    public void theSettingsPlayModeDownloadsFirstWithProgressShownOnTheEpisodeScreen() throws Exception {
        slowDownloads = true;
        open();
        // Set before the episode screen opens, so its play button downloads first instead of
        // streaming.
        setPlayMode(PlayerType.DOWNLOAD);
        openEpisode(1);

        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        awaitHalfDownloaded();
        ProgressBar progress = (ProgressBar) episodeScreen.findViewById(R.id.download_progress);
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        assertTrue(episodeText(R.id.status_text), episodeText(R.id.status_text).startsWith("Downloading"));
        // Stalled at half, so the bar must be below its maximum.
        assertTrue(progress.getProgress() < progress.getMax());

        finishDownload();
        assertEquals("Downloaded", episodeText(R.id.status_text));
        assertTrue(cacheService.hasCachedFile(two));
        // Once the download is done, the player is still stopped.
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void aTappedEpisodeShowsItsScreenWhichPlaysPausesSeeksAndStops() {
        open();
        openEpisode(0);
        assertEquals("One", episodeText(R.id.title_text));
        // The track text is the row index plus one, out of the feed's two episodes.
        assertEquals("1 of 2", episodeText(R.id.track_text));
        assertNotNull(episodeText(R.id.date_text));
        assertEquals("The first", episodeText(R.id.description_text));

        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("Playing", episodeText(R.id.status_text));
        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());

        SeekBar seekBar = (SeekBar) episodeScreen.findViewById(R.id.seekbar);
        // A progress of 30000 ms with fromUser true seeks the player, and the current time then
        // reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", episodeText(R.id.time_current));

        pick(episodeScreen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void episodeMenuRewindsSharesGoesToTheCurrentEpisodeAndOpensTheSettings() {
        open();
        openEpisode(0);
        Menu menu = optionsMenu(episodeScreen);
        // The download and go-to-current items are hidden before anything plays.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        playFor(5);
        pick(episodeScreen, R.id.rewind);
        assertTrue(audioService.getCurrentPosition() < 1000);

        pick(episodeScreen, R.id.share);
        assertEquals("Listening to One (Shows, Jun 1, 2020) " + one,
                shadowOf(episodeScreen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Delivers a new intent to the open episode screen so it shows two while one plays. Going
        // to the current track must then return to One.
        episodeOpened.newIntent(new Intent(episodeScreen, episodeClass).putExtra("TRACK_INDEX", 1));
        assertEquals("Two", episodeText(R.id.title_text));
        pick(episodeScreen, R.id.goto_current_track);
        assertEquals("One", episodeText(R.id.title_text));

        pick(episodeScreen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episodeScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowTheCacheStateAndWhereTheEpisodeResumes() {
        open();
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        playFor(5);
        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        episodeOpened.pause().stop().destroy();
        episodeOpened = null;
        opened.restart().resume();
        runServices();
        // Calls runServices up to 100 more times until the row shows a status, then asserts on it.
        for (int i = 0; i < 100 && rowText(0, R.id.status_text) == null; i++) {
            runServices();
        }
        // Five seconds of play show as 0:05, and the untouched second row has no status.
        assertEquals("Paused 0:05", rowText(0, R.id.status_text));
        assertNull(rowText(1, R.id.status_text));
    }

    @Test
    public void onlyThePlayingEpisodeIsOfferedPauseAndStop() {
        open();
        contextMenu(0, R.string.audio_context_menu_stream);
        assertTrue(HomeScreen.contextMenuTitles(list.getChildAt(0)).containsAll(Arrays.asList("Pause", "Stop")));
        List<String> other = HomeScreen.contextMenuTitles(list.getChildAt(1));
        assertFalse(other.contains("Pause"));
        assertFalse(other.contains("Stop"));
    }

    @Test
    public void theEpisodeScreenFollowsThePlayerToTheNextEpisode() {
        open();
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        // 91 seconds run past the 90000 ms length set in setUp, so the player moves on to two.
        playFor(91);
        assertEquals(two, audioService.getCurrentItem().uri);
        assertEquals("Two", episodeText(R.id.title_text));
    }

    @Test
    public void withoutStorageAnEpisodeIsNotDownloaded() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();
        setPlayMode(PlayerType.DOWNLOAD);
        openEpisode(0);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(episodeScreen.getString(R.string.error_external_storage_not_available),
                ShadowToast.getTextOfLatestToast());
        // Only the feed was requested, so no download of the episode began.
        assertEquals(Collections.singletonList(feed), requests);
    }

    @Test
    public void theEpisodeTimeStaysShownWhilePlayingAndBlinksWhilePaused() {
        open();
        openEpisode(0);
        View time = episodeScreen.findViewById(R.id.time_current);
        episodeScreen.findViewById(R.id.play).performClick();
        runServices();
        // While playing, every sample is VISIBLE.
        assertEquals(Set.of(View.VISIBLE), visibilities(time));

        episodeScreen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(visibilities(time).contains(View.INVISIBLE));
    }
}
