package teldedor.hausaradio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Routes the app's HTTP requests (to the example.com placeholders) to a server on loopback. */
final class Loopback {
    private Loopback() {
    }

    /** Sends every request through the server as a proxy; returns the selector to restore. */
    static ProxySelector route(final HttpServer server) {
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return old;
    }
}
