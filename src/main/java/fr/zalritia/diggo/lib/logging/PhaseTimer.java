/*
 * Times the named phases of one operation and reports them together. Each run or supply call
 * appends a "phase=duration" entry in call order. The log methods print the label, the time since
 * construction and every entry.
 */
package fr.zalritia.diggo.lib.logging;

import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Collects named phase durations for a single operation and logs them as one
 * summary line, at DEBUG or TRACE.
 */
public final class PhaseTimer {

    private final String label;
    /**
     * The overall clock starts at construction; every total is measured from here.
     */
    private final long startNs = System.nanoTime();
    private final List<String> phases = new ArrayList<>();

    public PhaseTimer(String label) {
        this.label = label;
    }

    /**
     * Unlike supply, this records nothing if the action throws.
     */
    public void run(String phase, Runnable action) {
        long t0 = System.nanoTime();
        action.run();
        phases.add(phase + "=" + DurationFormat.formatElapsed(elapsedMs(t0)));
    }

    /**
     * The finally block records the phase even when the action throws.
     */
    public <T> T supply(String phase, Supplier<T> action) {
        long t0 = System.nanoTime();
        try {
            return action.get();
        } finally {
            phases.add(phase + "=" + DurationFormat.formatElapsed(elapsedMs(t0)));
        }
    }

    public long elapsedMs() {
        // Whole milliseconds, truncated: 1,999,999 ns gives 1.
        return (System.nanoTime() - startNs) / 1_000_000L;
    }

    public void logDebugPhases(Logger log) {
        if (log.isDebugEnabled()) {
            log.debug("{} total={} [{}]", label, DurationFormat.formatElapsed(elapsedMs()),
                    String.join(", ", phases));
        }
    }

    public void logTrace(Logger log) {
        if (log.isTraceEnabled()) {
            log.trace("{} total={} [{}]", label, DurationFormat.formatElapsed(elapsedMs(startNs)),
                    String.join(", ", phases));
        }
    }

    /**
     * Phase entries only, without the label or the total.
     */
    public String summary() {
        return String.join(", ", phases);
    }

    private static long elapsedMs(long startNs) {
        return (System.nanoTime() - startNs) / 1_000_000L;
    }
}
