package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.firststeps.FirstStepsMaintenance;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Off-request probe behind the "Entretien" task of the first steps checklist: it caches the
 * state derived from the Cleaning dashboard and refreshes it in the background, so callers never
 * wait on the dashboard.
 *
 * <p>{@link #get()} answers instantly with the latest known state (or
 * {@link FirstStepsMaintenance#MISSING_FILES} until the first sample lands), and whenever the
 * sample is older than {@code maxAge} kicks a single refresh on the executor. One refresh at a
 * time per probe; a failed sample leaves the last good answer in place and retries after another
 * {@code maxAge}.
 */
final class FirstStepsMaintenanceProbe implements Supplier<FirstStepsMaintenance> {

    private static final Logger log = LoggerFactory.getLogger(FirstStepsMaintenanceProbe.class);

    private final Supplier<CleaningDashboard> dashboard;
    private final Executor executor;
    private final long maxAgeNanos;
    private final LongSupplier clock;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Answer returned until the first sample succeeds.
     */
    private volatile FirstStepsMaintenance last = FirstStepsMaintenance.MISSING_FILES;
    private volatile long computedAt;
    /**
     * Separate flag so a computedAt of 0 is not mistaken for "never sampled".
     */
    private volatile boolean computed;

    FirstStepsMaintenanceProbe(Supplier<CleaningDashboard> dashboard,
                               Executor executor,
                               Duration maxAge,
                               LongSupplier clock) {
        this.dashboard = dashboard;
        this.executor = executor;
        // Converted once; staleness is compared against clock values in nanoseconds.
        this.maxAgeNanos = maxAge.toNanos();
        this.clock = clock;
    }

    /**
     * The production probe: a fresh Cleaning dashboard per refresh, refreshed at most once a
     * minute, on named virtual threads.
     */
    static FirstStepsMaintenanceProbe of(Supplier<CleaningDashboard> dashboard) {
        // Each refresh runs on its own new virtual thread, so get() never blocks.
        return new FirstStepsMaintenanceProbe(dashboard,
                task -> Thread.ofVirtual().name("diggo-first-steps-maintenance").start(task),
                Duration.ofSeconds(60),
                System::nanoTime);
    }

    @Override
    public FirstStepsMaintenance get() {
        // Read before scheduling, so this call returns the previous answer even when a refresh
        // starts.
        FirstStepsMaintenance answer = last;
        // Subtraction rather than comparison keeps nanoTime wrap-around correct.
        boolean stale = !computed || clock.getAsLong() - computedAt > maxAgeNanos;
        // CAS ensures at most one refresh is in flight at a time.
        if (stale && running.compareAndSet(false, true)) {
            executor.execute(this::refresh);
        }
        return answer;
    }

    private void refresh() {
        try {
            last = FirstStepsMaintenance.from(dashboard.get());
        } catch (RuntimeException e) {
            // A failure keeps the previous answer in place.
            log.debug("First steps: Entretien rows not readable yet: {}", e.getMessage());
        } finally {
            // The timestamp is set even on failure, so a failing dashboard is retried only after
            // maxAge rather than on every get().
            computedAt = clock.getAsLong();
            computed = true;
            // Cleared last, after the timestamp, so a concurrent get() does not start a second
            // refresh on stale timing.
            running.set(false);
        }
    }
}
