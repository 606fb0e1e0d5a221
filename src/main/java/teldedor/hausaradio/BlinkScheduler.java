package teldedor.hausaradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, every half second, from start() until stop().
 */
public class BlinkScheduler {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; while it blinks, another start() changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
