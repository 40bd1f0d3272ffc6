package fr.zalritia.diggo.core.download.batch;

import java.time.Duration;

/**
 * Waits for a given duration; injectable so that tests need not wait in real
 * time.
 */
@FunctionalInterface
public interface Sleeper {

    /**
     * Waits for the provided duration.
     *
     * @throws InterruptedException when the waiting thread is interrupted
     */
    void sleep(Duration duration) throws InterruptedException;

    /** Sleeps the current thread. */
    static Sleeper threads() {
        // Only millisecond precision is kept; durations under one millisecond do not wait.
        return d -> Thread.sleep(d.toMillis());
    }
}
