package fr.zalritia.diggo.core.readonly;

import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the server's view of the library fresh while the user works in Rekordbox.
 *
 * <p>One question drives it: <em>is Rekordbox open?</em> It is asked through a
 * {@link BooleanSupplier} so this class stays about timing, and the detection can be
 * faked in tests. Two transitions matter:</p>
 * <ul>
 *   <li>opened → Diggo goes read-only and says so once in the log;</li>
 *   <li>closed → Diggo re-reads the library, so the edits the user made in
 *       Rekordbox show up in the interface.</li>
 * </ul>
 *
 * <p>Polling runs with a fixed delay between polls and never overlaps itself: the
 * next tick is scheduled only once the previous poll — re-read included — has
 * finished. A failing poll (the detector blew up, or the re-read did) is logged and
 * ignored.</p>
 */
public final class ReadOnlyMonitor implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ReadOnlyMonitor.class);

    /** The default pause between two polls. */
    public static final long DEFAULT_INTERVAL_MILLIS = 3_000L;

    private final BooleanSupplier detector;
    private final Runnable reread;
    private final boolean active;

    /**
     * Written by the poller and read without the lock by readOnly(), so it must stay volatile for
     * other threads to see each change.
     */
    private volatile boolean readOnly;
    /**
     * Counts only successful re-reads; a failed re-read leaves it unchanged, so callers can
     * compare two values to learn whether fresh data has arrived.
     */
    private final AtomicLong generation = new AtomicLong();
    private final Object pollLock = new Object();
    private ScheduledExecutorService scheduler;

    /**
     * @param detector answers "is Rekordbox open?"
     * @param reread re-reads the library
     */
    public ReadOnlyMonitor(BooleanSupplier detector, Runnable reread) {
        this(detector, reread, true);
    }

    private ReadOnlyMonitor(BooleanSupplier detector, Runnable reread, boolean active) {
        this.detector = detector;
        this.reread = reread;
        this.active = active;
    }

    /** A monitor that does nothing and is never read-only — for when watching is off. */
    public static ReadOnlyMonitor disabled() {
        return new ReadOnlyMonitor(() -> false, () -> {}, false);
    }

    /**
     * Runs one synchronous poll: detects Rekordbox and reacts to a state change.
     * The scheduler calls the very same code.
     *
     * @return whether Rekordbox is open after this poll
     */
    public boolean poll() {
        // An inactive monitor never calls the detector or the re-read, so the no-op lambdas from
        // disabled() are never run.
        if (!active) {
            return false;
        }
        // The lock serialises scheduler polls and rereadNow(), so two re-reads never run at once
        // and the state change is read and written as one step.
        synchronized (pollLock) {
            boolean running;
            try {
                running = detector.getAsBoolean();
            } catch (RuntimeException e) {
                // Keep the last known state and try again on the next tick.
                log.debug("Rekordbox detection failed, keeping the last state: {}", e.toString());
                return readOnly;
            }
            // The transition is taken from the previous state, so the log line and the re-read
            // happen once per change, not on every tick while Rekordbox stays open or closed.
            boolean wasReadOnly = readOnly;
            readOnly = running;
            if (running && !wasReadOnly) {
                DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Rekordbox is open: Diggo is read-only");
            } else if (!running && wasReadOnly) {
                DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Rekordbox closed: re-reading the library");
                // The re-read runs under pollLock, so a concurrent rereadNow() or poll() waits for
                // it to finish.
                runReread("rekordbox-closed");
            }
            return running;
        }
    }

    /** Re-reads the library right now, whatever Rekordbox is doing. */
    public void rereadNow() {
        synchronized (pollLock) {
            runReread("manual");
        }
    }

    private void runReread(String reason) {
        long started = System.nanoTime();
        try {
            // The counter moves only after run() returns normally; an exception skips it and is
            // logged as a warning instead.
            reread.run();
            long n = generation.incrementAndGet();
            DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Library re-read ({}) #{} in {} ms",
                    reason, n, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        } catch (RuntimeException e) {
            log.warn("Library re-read ({}) failed: {}", reason, e.toString());
        }
    }

    /** Whether Rekordbox was open at the last poll. Always {@code false} when inactive. */
    public boolean readOnly() {
        return active && readOnly;
    }

    /** Whether watching is on at all. */
    public boolean active() {
        return active;
    }

    /** How many library re-reads have completed. */
    public long rereadGeneration() {
        return generation.get();
    }

    /** Starts the background scheduler. A second call, or an inactive monitor, does nothing. */
    public synchronized void start(long intervalMillis) {
        // A zero or negative interval leaves the monitor unscheduled; poll() can still be called
        // by hand.
        if (!active || intervalMillis <= 0 || scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "diggo-rekordbox-watch");
            // A daemon thread does not keep the JVM alive if close() is never called.
            t.setDaemon(true);
            return t;
        });
        // scheduleWithFixedDelay, not atFixedRate: the next tick is measured from the
        // end of this poll, so a slow re-read can never pile up behind the previous
        // one, and the effective interval is interval + poll duration.
        scheduler.scheduleWithFixedDelay(this::pollQuietly, 0, intervalMillis, TimeUnit.MILLISECONDS);
    }

    private void pollQuietly() {
        try {
            poll();
        } catch (RuntimeException e) {
            // Last line of defence: an uncaught exception would silently cancel the
            // whole schedule — we log and the next tick still happens.
            log.warn("Rekordbox watch failed: {}", e.toString());
        }
    }

    /** Whether the background scheduler is running. */
    public synchronized boolean scheduled() {
        return scheduler != null;
    }

    @Override
    public synchronized void close() {
        if (scheduler != null) {
            // shutdownNow interrupts a poll in progress; clearing the field lets start() create a
            // fresh scheduler later.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
