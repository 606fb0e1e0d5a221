package teldedor.hausaradio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A station on loopback, for the example.com addresses of the screens' tracks: a podcast feed at
 * any path ending in feed.xml, the live stream's status page at any other path.
 */
final class StationServer {
    static final String STATUS = "<html><body>12,1,40,500,9,128,Artist - Song</body></html>";

    /** The paths asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile String episodes = "<item><title>One</title><enclosure url=\"http://example.com/one.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/two.mp3\"/></item>";
    /** The status page's response code. */
    volatile int statusCode = 200;
    private final HttpServer server;
    private final ProxySelector oldProxySelector;

    StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean feed = path.endsWith("feed.xml");
            byte[] body = (feed ? "<rss><channel><title>Shows</title>" + episodes + "</channel></rss>"
                    : STATUS).getBytes("UTF-8");
            exchange.sendResponseHeaders(feed ? 200 : statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        oldProxySelector = Loopback.route(server);
    }

    void stop() {
        ProxySelector.setDefault(oldProxySelector);
        server.stop(0);
    }
}
