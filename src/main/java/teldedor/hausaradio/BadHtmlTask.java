package teldedor.hausaradio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port, and
 * hands the listener its FetchResult. On failure the listener gets onError(uri, code), then
 * FetchResult.empty(). Codes -1 and -3 say the stream has no status page to ask for again.
 */
public class BadHtmlTask extends TrackInfoTask<String, FetchResult> {
    /** The page does not hold the seven status values. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or read; worth trying again later. */
    static final int ERROR_UNREACHABLE = -2;
    /** No status page: the uri names no http server, or the server answers with an error. */
    static final int ERROR_NO_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    /** A status page is a line of text; a longer answer is no status page. */
    private static final int MAX_PAGE_LENGTH = 8192;

    private String uri;
    private int errorCode;

    public BadHtmlTask(Listener listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection http = null;
        try {
            URL stream = new URL(uri);
            URLConnection connection =
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                            .openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            http = (HttpURLConnection) connection;
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            // The server gives its status page to browsers only, and the stream to players.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            FetchResult result = FetchResult.parse(read(http));
            if (result == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return result;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return null;
    }

    private static String read(URLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (result == null) {
            listener.onError(uri, errorCode);
            result = FetchResult.empty();
        }
        listener.onFetched(result);
    }
}
