/*
 * Drives AudioCacheService against a loopback HttpServer reached through the default ProxySelector
 * that Loopback.route installs and tearDown restores. The download and save IntentServices the
 * service starts are run by hand on the test thread, or on a worker thread where a download must
 * be caught mid-transfer. Local broadcasts from the downloader and the cache are collected in
 * arrival order, and lastBroadcast picks the newest one of an action. Tests cover a full download
 * with progress, cancel, delete, reading the saved list back, overwrite, failures and being
 * offline.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String TRACK = "http://example.com/audio/track.mp3";
    /**
     * 100000 zero bytes; slow.mp3 sends them as two halves of 50000.
     */
    private static final byte[] BODY = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts only track.mp3 requests, so a test can tell whether a cached file was fetched again.
     */
    private final AtomicInteger trackRequests = new AtomicInteger();
    /**
     * firstChunkSent opens once slow.mp3 has flushed its first half; rest holds back the second
     * half until a test or tearDown counts it down.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer server;
    private ProxySelector oldProxySelector;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        oldProxySelector = Loopback.route(server);
        AudioCacheService.registerCache(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        // Each action is registered with the app's package prefix; CATEGORY_DEFAULT is added so
        // broadcasts that carry that category still match.
        for (String action : new String[]{"FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.CANCELLED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE"})
            filter.addAction("teldedor.hausaradio." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing rest first lets a slow.mp3 handler still waiting finish its write before the
        // server stops, instead of sitting out its timeout.
        rest.countDown();
        ProxySelector.setDefault(oldProxySelector);
        server.stop(0);
    }

    /** track.mp3: the body; slow.mp3: half, then the rest once released; page.mp3: HTML; else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // page.mp3 answers 200 with an HTML content type and the full body, so the downloader sees
        // a successful response of the wrong type.
        if (path.endsWith("/page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (path.endsWith("/track.mp3") || path.endsWith("/slow.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        } else {
            // A length of -1 sends the 404 headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (path.endsWith("/track.mp3"))
            trackRequests.incrementAndGet();
        // Every served path declares BODY.length, so slow.mp3 announces all 100000 bytes while
        // only half arrive until rest is released.
        exchange.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith("/slow.mp3")) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                firstChunkSent.countDown();
                // The wait gives up after 10 seconds, so a test that never releases rest still
                // ends; the second half is written either way.
                rest.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } else {
                out.write(BODY);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as broadcast deliveries and background
        // task results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far (and those they start) to the end, one after another. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        // Idling first lets services started from main-looper posts reach the started-service
        // queue before it is polled.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Only IntentService types are run, each through create, handleIntent and destroy; any
            // other started service is taken from the queue and dropped. The idle after each lets
            // its posts land before the next is taken.
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            idle();
        }
    }

    private AudioCacheService startCacheService() throws ClassNotFoundException {
        // switchTo is followed by runStartedServices so whatever services the switch starts have
        // finished before the test goes on.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchTo(CACHE_FILE);
        runStartedServices();
        return service;
    }

    private AudioCacheService serviceWithTrack() throws ClassNotFoundException {
        AudioCacheService service = startCacheService();
        // Overwrite is off here; running the started services carries the download to its end,
        // leaving TRACK DOWNLOADED for the tests that build on it.
        service.startDownload(TRACK, false, false, null);
        runStartedServices();
        return service;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // The loop runs to the end so the latest matching broadcast wins; null when none matched.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("teldedor.hausaradio." + action))
                found = intent;
        return found;
    }

    /** Lets the main thread run until the broadcast has been sent, while a worker thread works. */
    private void awaitBroadcast(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds; on timeout it returns quietly and the
        // caller's assertion on the broadcast fails.
        for (int i = 0; i < 500 && lastBroadcast(action) == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void downloadsTrackIntoCacheWithProgress() throws Exception {
        AudioCacheService service = serviceWithTrack();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
        assertTrue(service.hasCachedFile(TRACK));
        assertEquals(BODY.length, new File(service.getFilePath(TRACK)).length());
        Intent progress = lastBroadcast("FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast reports 100000 bytes done of 100000 in total.
        assertEquals(BODY.length, progress.getLongExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra("teldedor.hausaradio.extra.TOTAL_BYTES", 0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void runningDownloadIsCancelled() throws Exception {
        String slow = "http://example.com/audio/slow.mp3";
        AudioCacheService service = startCacheService();
        service.startDownload(slow, false, false, null);
        // Taking the downloader's intent by hand, not through runStartedServices, lets it run on a
        // worker thread while the test thread cancels.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for the first half makes sure the download is mid-transfer when the cancel is
        // sent.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(slow);
        // The cancel goes out as another started service intent, handed to the same downloader
        // instance with start id 2 while the worker still runs the first request.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the second half lets the worker's pending read return so the thread can end
        // within the join.
        rest.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(slow));
        assertEquals(slow, lastBroadcast("AudioCache.broadcast.CANCELLED").getStringExtra("teldedor.hausaradio.extra.FROM_URI"));
        String path = service.getFilePath(slow);
        assertFalse(new File(path).exists());
        // Neither the finished file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadedFileIsDeleted() throws Exception {
        AudioCacheService service = serviceWithTrack();
        String path = service.getFilePath(TRACK);

        assertTrue(service.deleteCache(TRACK));
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertEquals(path, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra("teldedor.hausaradio.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(TRACK));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(TRACK));
    }

    /** The map that was current when a delete began gets its result, even once the service is gone. */
    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedUpdatesItsMap() throws Exception {
        AudioCacheService service = serviceWithTrack();
        String path = service.getFilePath(TRACK);

        assertTrue(service.deleteCache(TRACK));
        // The service is destroyed before the delete is awaited, and the result is then read
        // through the static getCache rather than the service.
        service.onDestroy();
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertNotNull(lastBroadcast("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCache(CACHE_FILE).isCached(TRACK));
    }

    @Test
    public void entriesMadeBeforeTheFirstFileIsChosenAreKept() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setStatus(TRACK, CacheItem.CacheState.QUEUED);
        service.switchTo(CACHE_FILE);
        runStartedServices();
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(TRACK));
    }

    /** The save time is when the save began, so a change made while it runs is saved next time. */
    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        AudioCacheService service = serviceWithTrack();
        // Each 5 ms sleep puts the next change at a later clock time than the step before it, so
        // time comparisons between changes and saves cannot tie.
        Thread.sleep(5);
        service.setStatus(TRACK, CacheItem.CacheState.STOPPED);
        AudioCacheService.requestSave(app, service);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());

        Thread.sleep(5);
        // This change comes after the save request was made but before the save runs.
        service.setStatus(TRACK, CacheItem.CacheState.PAUSED);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent().destroy();
        idle();
        // A second request still starts AudioCacheSaver, so PAUSED was counted as not yet saved.
        AudioCacheService.requestSave(app, service);
        Intent again = shadowOf(app).getNextStartedService();
        assertNotNull(again);
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void cacheListReadsBackInNewServiceInstance() throws Exception {
        AudioCacheService service = serviceWithTrack();
        String path = service.getFilePath(TRACK);
        // The earlier download has already written the cache list to CACHE_FILE.
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // The cache is registered again before the second instance starts, so the assertions that
        // follow are about what that instance gets from CACHE_FILE.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService again = startCacheService();
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getStatus(TRACK));
        assertTrue(again.hasCachedFile(TRACK));
        assertEquals(path, again.getFilePath(TRACK));
    }

    /** A cached file is kept unless overwriting was asked for; OVERWRITE reaches the downloader. */
    @Test
    public void cachedTrackIsFetchedAgainOnlyWhenOverwriting() throws Exception {
        AudioCacheService service = serviceWithTrack();

        assertTrue(service.startDownload(TRACK, false, false, null));
        runStartedServices();
        // Still one server request: the cached copy was kept and ALREADY_IN_CACHE was sent
        // instead.
        assertEquals(1, trackRequests.get());
        assertNotNull(lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // The second argument true asks for overwrite, so the server sees a second track.mp3
        // request.
        assertTrue(service.startDownload(TRACK, true, false, null));
        runStartedServices();
        assertEquals(2, trackRequests.get());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A 404 and an HTML page both end in ERROR, with the message under ERROR_MESSAGE. */
    @Test
    public void failedDownloadEndsInErrorState() throws Exception {
        AudioCacheService service = startCacheService();
        // gone.mp3 takes serve's 404 branch and page.mp3 its HTML branch.
        for (String uri : new String[]{"http://example.com/gone.mp3", "http://example.com/page.mp3"}) {
            // Clearing first keeps the first URI's ERROR broadcast from answering for the second.
            broadcasts.clear();
            service.startDownload(uri, false, false, null);
            runStartedServices();

            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra("teldedor.hausaradio.extra.FROM_URI"));
            assertFalse(error.getStringExtra("teldedor.hausaradio.extra.ERROR_MESSAGE").isEmpty());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineStartsNoDownloadAndLeavesForeground() throws Exception {
        AudioCacheService service = startCacheService();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkPolicy report downloads as not allowed.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(NetworkPolicy.isDownloadAllowed());
        assertFalse(service.startDownload(TRACK, false, false, null));
        // Offline, no service is started at all and the track's status stays NONE.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
