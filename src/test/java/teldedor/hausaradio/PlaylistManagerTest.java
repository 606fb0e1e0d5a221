/*
 * Tests the per-screen PlaylistManager IntentServices by calling onStartCommand directly and
 * reading the local broadcasts they send. Feed downloads go to an in-process HttpServer, which
 * Loopback installs as the default proxy for every URL. setUp registers one receiver for each
 * screen's five broadcast actions, starts the server on a free loopback port and swaps the
 * ProxySelector; tearDown undoes all three. The managers work on their own worker threads, so next
 * polls a blocking queue while idling the main looper. Each manager names its static playlist and
 * status methods differently, so callStatic finds them by signature through reflection.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The playlist managers, started by intent; feeds come from a loopback server via the proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Screen prefixes: each one has a class named prefix plus "_PlaylistManager" and its own
     * action and broadcast names built by prefix.
     */
    private static final String[] SCREENS = {"Audio28581", "Audio28683", "Audio32495",
            "Audioplayer_1599725856_fc37e8c228", "Audioplayer_1599733446_fa93ef5ce6",
            "Podcast5377", "Podcast9913", "Podcast9914", "Podcast9915", "Podcast13427"};
    /**
     * Key prefix for extras, shared by all managers, unlike action names, which include the
     * screen.
     */
    private static final String EXTRA = "teldedor.hausaradio.PlaylistManager.extra.";
    /**
     * Served for every request. Two items have enclosures, with durations 1:02:03 (3723 s) and 95
     * (95 s); the third has no enclosure and is left out of the expanded playlist, as the size
     * checks show.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Shows</title><itunes:author>Desk</itunes:author><image><title>Logo</title></image>"
            + "<item><title>One</title><description><![CDATA[<p>First</p>]]></description>"
            + "<pubDate>Mon, 01 Jun 2020 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://example.com/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://example.com/two.mp3\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    /**
     * A blocking queue lets next wait with a timeout while a manager's worker thread is still
     * busy.
     */
    private final LinkedBlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application context;
    private HttpServer server;
    private ProxySelector originalProxySelector;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String feed = FEED;
    private volatile CountDownLatch requested;
    /**
     * When set, each request counts requested down and then blocks on release for up to 10 s, so a
     * test can act in the middle of a download.
     */
    private volatile CountDownLatch release;
    /**
     * Each send gets a fresh start id, as successive startService calls would.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Cleared so a playlist loaded by an earlier test can't satisfy the null and sameness
        // checks.
        AudioService.loadedPlaylist = null;
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Port 0 picks a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handles every path: optionally pauses as described at release, then replies 200 with the
        // current feed as UTF-8 and its exact byte length.
        server.createContext("/", exchange -> {
            if (release != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The previous selector is kept so tearDown can put it back.
        originalProxySelector = Loopback.route(server);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(originalProxySelector);
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception {
        for (String screen : SCREENS) {
            Class<?> manager = Class.forName("teldedor.hausaradio." + screen + "_PlaylistManager");
            // Calls the static void setter that takes a Playlist, handing the manager its
            // track-less shell before EXPAND.
            callStatic(manager, void.class, shell(screen));
            IntentService service = start(manager);

            send(service, expandIntent(screen, manager));
            // EXPAND with SAVE_AFTER_EXPANDING set gives two broadcasts in this order: expanded,
            // then saved.
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_EXPANDED", next().getAction());
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_SAVED", next().getAction());
            // The static getter with no arguments; Podcast screens get the 2 feed episodes, and
            // every other screen gets 5 tracks from resource arrays.
            Playlist expanded = (Playlist) callStatic(manager, Playlist.class, null);
            assertEquals(screen, screen.startsWith("Podcast") ? 2 : 5, expanded.size());

            send(service, new Intent(prefix(screen) + "action.LOAD", null, context, manager)
                    .putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
            Intent loaded = next();
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            // The loaded playlist's id is the name the shell was given, for example
            // "Podcast5377/playlist".
            assertEquals(screen + "/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Calls the static status reader that takes a Context.
            assertEquals(screen, PlaylistStatus.FRESH, callStatic(manager, PlaylistStatus.class, context));
            // LOAD publishes into AudioService.loadedPlaylist, which must be the same playlist as
            // the expanded one and must match the manager's current playlist.
            assertTrue(screen, AudioService.loadedPlaylist.isSamePlaylist(expanded));
            assertTrue(screen, AudioService.loadedPlaylist.matches(callStatic(manager, Playlist.class, null)));
            // Ends this screen's service before the next screen's manager is started.
            service.onDestroy();
        }
    }

    @Test
    public void feedExpandsIntoEpisodesAndTheFileKeepsEveryField() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast5377/podcast_playlist_4", "Podcasts");
        expander.website = "http://example.com/";
        // Two sources, a feed and a live stream, give 3 items: the feed's two episodes, then the
        // live entry.
        Playlist playlist = expander.expand(new String[]{"http://example.com/podcast5377/feed.xml", "http://example.com/live"},
                new String[]{"Feed", "Live"}, new String[]{"", "On air"}, new String[]{"PODCAST_FEED", "LIVE_STREAM"}).build();

        assertEquals(3, playlist.size());
        AudioItem one = playlist.getItem(0);
        assertEquals("http://example.com/one.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("<p>First</p>", one.description);
        assertEquals("Mon, 01 Jun 2020 10:00:00 GMT", one.date);
        assertEquals("Desk", one.artist);
        assertEquals("Shows", one.album);
        // 1:02:03 becomes 1 × 3600 + 2 × 60 + 3 = 3723 seconds.
        assertEquals(3723, one.duration);
        assertTrue(one.isRemote() && !one.isLiveStream());
        assertEquals(95, playlist.getItem(1).duration);
        assertTrue(playlist.getItem(2).isLiveStream());
        // Taken from the part of the name before the slash in "Podcast5377/podcast_playlist_4".
        assertEquals("Podcast5377", playlist.classNameFragment);

        // Sets fields that expansion leaves alone, plus a shuffle with current index 1, so the
        // file round trip covers them too.
        playlist.folder = "tracks";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        playlist.getItem(1).year = "2020";
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(context, "round_trip.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round_trip.json");
        assertEquals(saved.timestamp, file.timestamp);
        Playlist copy = file.toPlaylist(context);

        // Compares every public instance field by equals, so any such field the file fails to keep
        // makes the test fail with that field's name.
        assertSameFields(playlist, copy);
        for (int i = 0; i < playlist.size(); i++) {
            assertSameFields(playlist.getItem(i), copy.getItem(i));
        }
        assertEquals(1, copy.getCurrentIndex());
        // hasSameOrder checks that the shuffled order survived the save and load.
        assertTrue(copy.hasSameOrder(playlist));
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        Playlist.PlaylistFile old = new Playlist.PlaylistFile(shell("Podcast5377"));
        // Backdated by two days (2 × 86,400,000 ms), so LOAD treats the file as stale.
        old.timestamp -= 2 * 86400000L;
        old.save(context, "Podcast5377_playlist.json");
        IntentService service = start(Podcast5377_PlaylistManager.class);

        send(service, loadIntent("Podcast5377_playlist.json"));
        Intent stale = next();
        assertEquals(prefix("Podcast5377") + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A stale file is reported and nothing is published to AudioService.
        assertNull(AudioService.loadedPlaylist);

        send(service, loadIntent("missing.json"));
        assertEquals("NOT_FOUND", next().getStringExtra(EXTRA + "STATUS"));
        // The status reader also returns NOT_FOUND after the missing-file load.
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast5377_PlaylistManager.readStatus(context));
        service.onDestroy();
    }

    @Test
    public void expandReportsABadFeedAndStopsWhenCancelled() throws Exception {
        Podcast5377_PlaylistManager.setCurrentPlaylist(shell("Podcast5377"));
        IntentService service = start(Podcast5377_PlaylistManager.class);
        // An HTML body in place of RSS makes the expansion fail with ERROR_EXPANDING.
        feed = "<html><body>Not found";
        send(service, expandIntent("Podcast5377", Podcast5377_PlaylistManager.class));
        assertError("ERROR_EXPANDING");

        feed = FEED;
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        send(service, expandIntent("Podcast5377", Podcast5377_PlaylistManager.class));
        // Waits until the worker is inside the download, so the CANCEL arrives in the middle of
        // the expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Podcast5377_PlaylistManager.isExpanding(context));
        send(service, new Intent(prefix("Podcast5377") + "action.CANCEL"));
        // Releasing the held response lets the download finish, after which the manager reports
        // the cancel rather than a result.
        release.countDown();
        assertError("CANCELLED_EXPANDING");

        // A later EXPAND to the cancelled instance reports only the cancel; the SAVE without a
        // file name marks the end of it.
        send(service, expandIntent("Podcast5377", Podcast5377_PlaylistManager.class));
        send(service, new Intent(prefix("Podcast5377") + "action.SAVE"));
        assertError("CANCELLED_EXPANDING");
        assertError("ERROR_SAVING");
        // No playlist file is written in any of these cases.
        assertFalse(context.getFileStreamPath("Podcast5377_playlist.json").exists());
        service.onDestroy();
    }

    private static String prefix(String screen) {
        // For "Podcast5377" this gives "teldedor.hausaradio.Podcast5377.PlaylistManager.".
        return "teldedor.hausaradio." + screen + ".PlaylistManager.";
    }

    @SuppressWarnings("unchecked")
    private static IntentService start(Class<?> manager) {
        // The cast is unchecked because callers pass classes found with Class.forName; create()
        // runs onCreate.
        return Robolectric.buildIntentService((Class<? extends IntentService>) manager).create().get();
    }

    /** Starts the service with the intent, as startService does. */
    private void send(IntentService service, Intent intent) {
        // IntentService hands the intent to its worker thread, so results arrive later through
        // next.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The track-less playlist a screen hands its manager before EXPAND. */
    private Playlist shell(String screen) {
        // build() runs with no track arrays, so the playlist has only its name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = screen + "/playlist";
        return expander.build();
    }

    /** EXPAND with the screen's arrays (the Audioplayer screens have none: Audio28683's), then SAVE. */
    private Intent expandIntent(String screen, Class<?> manager) {
        // getIdentifier returns 0 for a missing resource, so a screen without a
        // "<screen>_track_files" array borrows Audio28683's arrays.
        String arrays = context.getResources().getIdentifier(screen + "_track_files", "array",
                context.getPackageName()) != 0 ? screen : "Audio28683";
        Intent intent = new Intent(prefix(screen) + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Puts in four resource ids; with arrays "Podcast5377", FILES_RES_ID is the id of
        // Podcast5377_track_files.
        for (String[] pair : new String[][]{{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(EXTRA + pair[0] + "_RES_ID", context.getResources().getIdentifier(
                    arrays + "_track_" + pair[1], "array", context.getPackageName()));
        }
        return intent;
    }

    private Intent loadIntent(String filename) {
        return new Intent(prefix("Podcast5377") + "action.LOAD", null, context, Podcast5377_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The next broadcast, waiting for the manager's worker thread. */
    private Intent next() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so queued local
        // broadcasts get delivered, then polls the queue.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = broadcasts.poll(10, TimeUnit.MILLISECONDS);
            if (intent != null) {
                return intent;
            }
        }
        fail("no broadcast");
        // Unreachable after fail, but the compiler needs a return.
        return null;
    }

    /**
     * Only the Podcast5377 manager is used for error cases, so the action prefix is fixed.
     */
    private void assertError(String status) throws InterruptedException {
        Intent error = next();
        assertEquals(prefix("Podcast5377") + "broadcast.ERROR", error.getAction());
        assertEquals(status, error.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Calls the manager's one static method that returns this type and takes the argument, if
     * any: the playlist setter and getter and the status reader have other names in each manager.
     */
    private static Object callStatic(Class<?> manager, Class<?> returns, Object argument) throws Exception {
        // Returns the first static method with the exact return type and either no parameters
        // (argument null) or one parameter that accepts argument. getDeclaredMethods has no set
        // order, so this depends on exactly one method matching.
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && (argument == null ? parameters.length == 0
                    : parameters.length == 1 && parameters[0].isInstance(argument))) {
                // setAccessible lets non-public static methods be called too.
                method.setAccessible(true);
                return argument == null ? method.invoke(null) : method.invoke(null, argument);
            }
        }
        throw new AssertionError(manager + " has no static " + returns);
    }

    private static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
        assertNotNull(actual);
        // getFields returns the public fields, inherited ones included; static ones are skipped
        // because both objects share them.
        for (Field field : expected.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }
}
