package teldedor.hausaradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Android matches PendingIntents without their extras, so each
 * one that carries its own extras needs a code no other has.
 */
public final class IdGenerator {
    /** Seeded from the clock, so codes also differ from those of an earlier run. */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
