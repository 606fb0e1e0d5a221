/*
 * Runs download requests one at a time on the IntentService worker thread, while cancel requests
 * are also recorded at once on the main thread in onStartCommand. The map cancelTimes is the state
 * the two threads share: onStartCommand writes cancel times into it, and isCancelled reads them
 * before a download starts and after every chunk read. Every broadcast is built by result, which
 * copies the request's three identifying extras. It is then sent through send, so it stays inside
 * the app's process.
 */
package teldedor.hausaradio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * The CANCEL action stops the downloads of FROM_URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "teldedor.hausaradio.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the event name, for example the prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST = "teldedor.hausaradio.FileDownloader.broadcast.";

    /**
     * Time of the latest cancel request for each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * The name is given to the worker thread that the IntentService creates.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect at once; it still goes through the queue, so the service stops once
     * the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a download already running
        // sees the cancel at its next chunk instead of after it ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
            // With no FROM_URI nothing is recorded. A missing TIMESTAMP defaults to now, which
            // cancels every request for that URI stamped up to this moment.
            if (fromUri != null)
                this.cancelTimes.put(fromUri, intent.getLongExtra("teldedor.hausaradio.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancels are queued as well, so the service stops only after the queue drains;
        // onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request stamped 1000 is cancelled by a cancel at 1500, but one stamped 2000 still runs. A
     * request without TIMESTAMP reads 0, so any recorded cancel for its URI stops it. Entries are
     * never removed, so they last as long as this service instance.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra("teldedor.hausaradio.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra("teldedor.hausaradio.extra.TIMESTAMP", 0);
    }

    /**
     * Extras absent from the request are copied as null.
     */
    private Intent result(Intent request, String action) {
        Intent i = new Intent(BROADCAST + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("teldedor.hausaradio.extra.FROM_URI", request.getStringExtra("teldedor.hausaradio.extra.FROM_URI"));
        i.putExtra("teldedor.hausaradio.extra.TO_PATH", request.getStringExtra("teldedor.hausaradio.extra.TO_PATH"));
        i.putExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("teldedor.hausaradio.extra.AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent i = this.result(request, "PROGRESS");
        i.putExtra("teldedor.hausaradio.extra.PROGRESS_BYTES", done);
        i.putExtra("teldedor.hausaradio.extra.TOTAL_BYTES", total);
        this.send(i);
    }

    private void sendDownloaded(Intent request) {
        Intent i = this.result(request, "DOWNLOADED");
        i.putExtra("teldedor.hausaradio.extra.AUTOPLAY", request.getBooleanExtra("teldedor.hausaradio.extra.AUTOPLAY", false));
        // AUTOPLAY_INTENT is forwarded only when the request carries one.
        PendingIntent autoPlayIntent = request.getParcelableExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT");
        if (autoPlayIntent != null)
            i.putExtra("teldedor.hausaradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
        this.send(i);
    }

    private void sendError(Intent request, String message) {
        Intent i = this.result(request, "ERROR");
        i.putExtra("teldedor.hausaradio.extra.ERROR_MESSAGE", message);
        this.send(i);
    }

    /**
     * Without OVERWRITE, a file already at TO_PATH counts as downloaded. The body goes to a
     * ".part" file first, renamed when complete. TOTAL_BYTES is 0 when the size is unknown.
     */
    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels arrive here through the queue but were already handled in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String fromUri = request.getStringExtra("teldedor.hausaradio.extra.FROM_URI");
        String toPath = request.getStringExtra("teldedor.hausaradio.extra.TO_PATH");
        // Checked before any network work, so a request cancelled while it waited in the queue
        // never connects.
        if (this.isCancelled(request)) {
            this.send(this.result(request, "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !request.getBooleanExtra("teldedor.hausaradio.extra.OVERWRITE", false)) {
            this.sendDownloaded(request);
            return;
        }
        this.send(this.result(request, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts are 15 s to connect and 30 s per read; a stalled read throws an IOException
            // and is reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("teldedor.hausaradio.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 counts as success; for example a 206 or 304 is reported as ERROR with its
            // code and message.
            if (code != HttpURLConnection.HTTP_OK) {
                this.sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("teldedor.hausaradio.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared, so "Text/HTML; charset=UTF-8" is checked
            // as "text/html"; list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                this.sendError(request, type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, which becomes 0 here.
            long total = Math.max(connection.getContentLength(), 0);
            // The parent directories are created first, because the .part file and the target sit
            // in the same directory.
            target.getParentFile().mkdirs();
            long done = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk just read is
                    // dropped on cancel.
                    cancelled = this.isCancelled(request);
                    if (cancelled)
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most every 500 ms; lastReport starts at 0, so the first
                    // chunk reports at once.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        this.sendProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download deletes only the .part file, so any earlier file at TO_PATH
            // stays.
            if (cancelled) {
                part.delete();
                this.send(this.result(request, "CANCELLED"));
                return;
            }
            // A final report gives receivers the full count even when the last one was throttled.
            this.sendProgress(request, done, total);
            if (!part.renameTo(target))
                throw new IOException(toPath);
            this.sendDownloaded(request);
        } catch (IOException e) {
            // Any IOException, including a failed rename, removes the partial file before ERROR is
            // sent.
            part.delete();
            this.sendError(request, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or media type.
            if (connection != null)
                connection.disconnect();
        }
    }
}
