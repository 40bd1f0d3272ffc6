package fr.zalritia.diggo.lib.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Throttles high-frequency byte deltas into at most one progress callback per
 * 100 ms, always delivering the final snapshot from {@link #finish}.
 *
 * <p>The sink is best-effort: a throwing callback is logged once (debug) and
 * then ignored, so reporting can never fail the download it observes.
 */
public final class ProgressThrottle {

    private static final Logger log = LoggerFactory.getLogger(ProgressThrottle.class);

    /** Minimum interval between throttled snapshots (100 ms). */
    static final long MIN_INTERVAL_NANOS = 100_000_000L;

    private static final int BUFFER_BYTES = 64 * 1024;

    private final Consumer<ByteProgress> sink;
    private final LongSupplier nanoClock;
    private boolean emittedOnce;
    private long lastEmitNanos;
    private boolean sinkFailureLogged;

    /** @param sink progress sink, nullable (throttling then no-ops) */
    public ProgressThrottle(Consumer<ByteProgress> sink) {
        this(sink, System::nanoTime);
    }

    /** Test-visible constructor with an injectable clock. */
    ProgressThrottle(Consumer<ByteProgress> sink, LongSupplier nanoClock) {
        this.sink = sink;
        this.nanoClock = nanoClock;
    }

    /**
     * Reports a snapshot, unless one was reported within the throttle interval.
     *
     * @param done cumulative bytes
     * @param total expected total, or -1 when unknown
     */
    public synchronized void update(long done, long total) {
        if (sink == null) {
            return;
        }
        long now = nanoClock.getAsLong();
        // The first update always emits; after that, emits are at least 100 ms apart on the
        // injected clock.
        if (emittedOnce && now - lastEmitNanos < MIN_INTERVAL_NANOS) {
            return;
        }
        emit(done, total, now);
    }

    /**
     * Reports the final snapshot, always delivered regardless of throttling.
     *
     * @param done final cumulative bytes
     * @param total expected total, or -1 when unknown
     */
    public synchronized void finish(long done, long total) {
        if (sink == null) {
            return;
        }
        // finish bypasses the interval, so the last count is reported even right after a throttled
        // emit.
        emit(done, total, nanoClock.getAsLong());
    }

    private void emit(long done, long total, long now) {
        emittedOnce = true;
        lastEmitNanos = now;
        try {
            // Clamped because ByteProgress rejects negative done; without the clamp a bad count
            // would throw inside reporting.
            sink.accept(new ByteProgress(Math.max(0, done), total));
        } catch (RuntimeException e) {
            // Only the first sink failure is logged, which avoids one log line per buffer.
            if (!sinkFailureLogged) {
                sinkFailureLogged = true;
                log.debug("Progress sink failed, ignored: {}", e.toString());
            }
        }
    }

    /**
     * Copies {@code in} to {@code out} while throttling progress to {@code sink},
     * delivering the final snapshot with the actual copied byte count, which
     * is also returned. Checks the thread's interrupt flag between buffer
     * reads and stops with an {@link InterruptedIOException} when it is set.
     */
    public static long copy(InputStream in, OutputStream out, long total,
                            Consumer<ByteProgress> sink) throws IOException {
        ProgressThrottle throttle = new ProgressThrottle(sink);
        byte[] buffer = new byte[BUFFER_BYTES];
        long done = 0;
        while (true) {
            // Checked before each blocking read, so an interrupt from OrderedParallel's shutdown
            // ends the copy at the next buffer.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Download interrupted");
            }
            int n = in.read(buffer);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            // Counts actual bytes written, so the return value can differ from total.
            done += n;
            throttle.update(done, total);
        }
        throttle.finish(done, total);
        return done;
    }
}
