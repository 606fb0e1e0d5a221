/*
 * Tests the background tasks that fetch track information. BadHtmlTask turns a stream URL into a
 * status-page request against a local HTTP server and parses its comma-separated body into a
 * FetchResult, or reports an error code. AudioInfoTask and AssetInfoTask read tags through the
 * shadow MediaMetadataRetriever. Each task hands its result to a Recorder. finish waits for the
 * background work and then runs the main looper, so the results arrive before the asserts read
 * them.
 */
package teldedor.hausaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String STREAM = "http://example.com:8000/stream.mp3";

    private HttpServer server;
    private ProxySelector oldProxySelector;
    /**
     * These fields are volatile because the server's handler thread writes requested and reads
     * status and page, while the test thread does the reverse.
     */
    private volatile String requested;
    private volatile int status;
    private volatile String page;

    /** Records what a task hands back. */
    private static class Recorder implements TrackInfoTask.Listener, TrackInfoCallback {
        FetchResult fetched;
        String errorText;
        int errorCode;
        TrackInfo info;

        @Override
        public void onFetched(FetchResult result) {
            fetched = result;
        }

        @Override
        public void onError(String text, int code) {
            errorText = text;
            errorCode = code;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            this.info = info;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. Loopback.route sends requests for example.com
        // to this server and returns the previous default ProxySelector, which stopServer puts
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler sends whatever status and page the test set last; the body's byte length is
        // given as the content length.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().toString();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        oldProxySelector = Loopback.route(server);
    }

    @After
    public void stopServer() {
        ProxySelector.setDefault(oldProxySelector);
        server.stop(0);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 20 seconds for doInBackground. Idling the main looper is then needed to run
        // onPostExecute, without which every Recorder field stays unset.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Recorder fetchStatus(int status, String page) throws Exception {
        this.status = status;
        this.page = page;
        Recorder recorder = new Recorder();
        finish(new BadHtmlTask(recorder).execute(STREAM));
        return recorder;
    }

    @Test
    public void badHtmlTaskReadsTheStatusPageOfTheStreamsServer() throws Exception {
        // The fields read in order as current, status, peak, max, unique listeners and bitrate.
        // Everything after the sixth comma is the title, so "Artist - Song, Live" keeps its comma.
        Recorder recorder = fetchStatus(200,
                "<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>");

        assertEquals("http://example.com:8000/7.html", requested);
        assertNull(recorder.errorText);
        FetchResult r = recorder.fetched;
        assertEquals(12, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(40, r.peakListeners);
        assertEquals(500, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Artist - Song, Live", r.getSongTitle());
    }

    @Test
    public void failedFetchReportsItsCodeThenTheEmptyResult() throws Exception {
        // A three-field page gives ERROR_BAD_PAGE with the stream URL as text, and onFetched is
        // still called with the shared empty result.
        Recorder malformed = fetchStatus(200, "<html><body>12,1,40</body></html>");
        assertEquals(BadHtmlTask.ERROR_BAD_PAGE, malformed.errorCode);
        assertEquals(STREAM, malformed.errorText);
        assertSame(FetchResult.empty(), malformed.fetched);

        assertEquals(BadHtmlTask.ERROR_NO_PAGE, fetchStatus(404, "no page").errorCode);

        // Once the server is stopped, the connection fails with ERROR_UNREACHABLE; the later stop
        // in stopServer runs a second time.
        server.stop(0);
        Recorder unreachable = fetchStatus(200, "");
        assertEquals(BadHtmlTask.ERROR_UNREACHABLE, unreachable.errorCode);
        assertSame(FetchResult.empty(), unreachable.fetched);
    }

    @Test
    public void statusPageParseRules() {
        // The numbers are trimmed (" 0 " reads as 0), and a title of only spaces and a newline
        // becomes "".
        FetchResult r = FetchResult.parse(" 0 , 0,1,2,3,4,  \n");
        assertEquals(0, r.status);
        assertEquals(4, r.bitrate);
        assertEquals("", r.getSongTitle());
        // A non-numeric field ("x" as bitrate) or a page with no commas makes parse return null.
        assertNull(FetchResult.parse("1,1,1,1,1,x,Song"));
        assertNull(FetchResult.parse("<html><body>Not a SHOUTcast server</body></html>"));
    }

    @Test
    public void audioInfoTaskGivesTheTagsToACallbackAndEmptyToAListener() throws Exception {
        String url = "http://example.com/audio/track.mp3";
        // The shadow's metadata is keyed by URL, and tags that were not registered, such as year,
        // come back as "".
        ShadowMediaMetadataRetriever.addMetadata(url,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Recorder callback = new Recorder();
        finish(new AudioInfoTask((TrackInfoCallback) callback).execute(url));
        assertEquals("Artist", callback.info.artist);
        assertEquals("Album", callback.info.album);
        assertEquals("", callback.info.year);

        Recorder listener = new Recorder();
        finish(new AudioInfoTask((TrackInfoTask.Listener) listener).execute(url));
        assertSame(FetchResult.empty(), listener.fetched);

        String bad = "http://example.com/audio/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, null),
                new IllegalArgumentException());
        Recorder unreadable = new Recorder();
        // The info field is set beforehand, so the null check proves the callback was actually
        // called with null, not merely left unset.
        unreadable.info = callback.info;
        finish(new AudioInfoTask((TrackInfoCallback) unreadable).execute(bad));
        assertNull(unreadable.info);
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAssetFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[16]);
        // The descriptor covers bytes 4 to 11 of a 16-byte file. The metadata is registered under
        // the same descriptor, offset and length, so the year is found only if AssetInfoTask
        // passes all three to the retriever.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 4, 8);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(asset.getFileDescriptor(), 4, 8),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Recorder callback = new Recorder();
        finish(new AssetInfoTask((TrackInfoCallback) callback).execute(asset));
        assertEquals("1999", callback.info.year);
        assertEquals("", callback.info.artist);
    }
}
