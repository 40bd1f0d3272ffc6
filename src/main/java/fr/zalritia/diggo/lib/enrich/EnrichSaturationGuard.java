package fr.zalritia.diggo.lib.enrich;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide guard against catalog saturation (HTTP {@code 502}/{@code 503}/{@code 429})
 * shared by all enrichment workers.
 *
 * <p>Two behaviours are exposed:
 * <ul>
 *   <li>{@link #isIsolated(String)} + {@link #isolateAfterBackoff(String, String)} —
 *       short backoff (default 1 s, capped to 2 s) applied as soon as a run encounters one
 *       of {@code 502}/{@code 503}/{@code 429}, together with an isolation window (60 s)
 *       during which other callers in the same process can skip the source.</li>
 *   <li>{@link #isolateAfterPatientBackoff(String, String)} — linear backoff
 *       ({@code min(N*1000 ms, 60 000 ms)} where {@code N} increments after each call)
 *       that resets to the first step via {@link #resetPatientBackoff(String)}.</li>
 * </ul>
 */
public final class EnrichSaturationGuard {

    @FunctionalInterface
    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    @FunctionalInterface
    public interface Clock {
        long millis();
    }

    private static final Logger log = LoggerFactory.getLogger(EnrichSaturationGuard.class);

    /** Default wait applied when no {@code Retry-After} is provided. */
    public static final long DEFAULT_BACKOFF_MS = 1_000;

    /** Hard cap on the wait, even when {@code Retry-After} is higher. */
    public static final long MAX_BACKOFF_MS = 2_000;

    /** Duration during which a source remains isolated after a saturation event. */
    public static final long ISOLATION_MS = 60_000;

    /**
     * Upper bound of the patient schedule used by {@link #isolateAfterPatientBackoff}, also applied
     * to the {@code Retry-After} header on that path.
     */
    public static final long PATIENT_MAX_BACKOFF_MS = 60_000;

    /**
     * Zero or negative waits return at once without calling Thread.sleep.
     */
    private static final Sleeper THREAD_SLEEPER = millis -> {
        if (millis > 0) {
            Thread.sleep(millis);
        }
    };

    private static final Sleeper NO_OP_SLEEPER = millis -> { /* tests */ };

    /**
     * Volatile so a guard swapped in by the test hooks is seen by every worker thread.
     */
    private static volatile EnrichSaturationGuard instance =
            new EnrichSaturationGuard(THREAD_SLEEPER, System::currentTimeMillis);

    private final Sleeper sleeper;
    private final Clock clock;
    /**
     * Maps a source to the clock time at which its isolation ends; expired entries are only
     * removed lazily by isIsolated.
     */
    private final Map<String, Long> isolatedUntilMillis = new ConcurrentHashMap<>();
    /**
     * Per-source step counter for patient backoff. The Nᵗʰ consecutive call to
     * {@link #isolateAfterPatientBackoff(String, String)} applies {@code min(N*1000 ms, 60 000 ms)}
     * and bumps the counter; {@link #resetPatientBackoff(String)} resets it so the
     * next saturation episode starts back at the 1 s step.
     */
    private final Map<String, Integer> patientStepSeconds = new ConcurrentHashMap<>();

    /**
     * Null arguments fall back to real sleeping and the system clock.
     */
    EnrichSaturationGuard(Sleeper sleeper, Clock clock) {
        this.sleeper = sleeper != null ? sleeper : THREAD_SLEEPER;
        this.clock = clock != null ? clock : System::currentTimeMillis;
    }

    public static EnrichSaturationGuard get() {
        return instance;
    }

    /** Test-only hook: install a fresh guard backed by a no-op sleeper and the system clock. */
    public static void resetForTests() {
        instance = new EnrichSaturationGuard(NO_OP_SLEEPER, System::currentTimeMillis);
    }

    /** Test-only hook: install a guard with custom sleeper and clock. */
    public static void overrideForTests(Sleeper sleeper, Clock clock) {
        instance = new EnrichSaturationGuard(sleeper, clock);
    }

    /** @return {@code true} when {@code sourceId} is currently isolated against this process. */
    public boolean isIsolated(String sourceId) {
        // A null or blank source is never isolated.
        if (sourceId == null || sourceId.isBlank()) {
            return false;
        }
        Long until = isolatedUntilMillis.get(sourceId);
        if (until == null) {
            return false;
        }
        if (clock.millis() >= until) {
            // The two-argument remove deletes the entry only if it still holds this expiry, so a
            // newer isolation set by another thread is kept.
            isolatedUntilMillis.remove(sourceId, until);
            return false;
        }
        return true;
    }

    /**
     * Called when {@code sourceId} just returned a saturation status code. Applies the
     * backoff (using the {@code Retry-After} value when provided, capped to
     * {@link #MAX_BACKOFF_MS}) and records the source as isolated for {@link #ISOLATION_MS}.
     *
     * <p>Other threads observing {@link #isIsolated(String)} can use the isolation window to skip
     * the source.
     */
    public void isolateAfterBackoff(String sourceId, String retryAfterHeader) {
        long backoffMs = backoffMs(retryAfterHeader);
        try {
            sleeper.sleep(backoffMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still records the isolation, so an interrupted
            // worker returns without finishing the wait.
            Thread.currentThread().interrupt();
        }
        // The window starts after the sleep, so the source stays isolated 60 s past the end of the
        // backoff.
        long until = clock.millis() + ISOLATION_MS;
        isolatedUntilMillis.put(sourceId, until);
        log.warn(
                "Isolating enrich source {} for {} ms after saturation backoff of {} ms",
                sourceId,
                ISOLATION_MS,
                backoffMs);
    }

    /**
     * Only delta-seconds is parsed; an HTTP-date, negative or non-numeric value falls back to 1 s.
     * Example: "5" gives min(5000, 2000) = 2000 ms.
     */
    static long backoffMs(String retryAfterHeader) {
        if (retryAfterHeader == null || retryAfterHeader.isBlank()) {
            return DEFAULT_BACKOFF_MS;
        }
        try {
            long seconds = Long.parseLong(retryAfterHeader.trim());
            if (seconds < 0) {
                return DEFAULT_BACKOFF_MS;
            }
            // Large second counts can overflow the multiplication before the cap is applied.
            return Math.min(seconds * 1_000L, MAX_BACKOFF_MS);
        } catch (NumberFormatException ignored) {
            return DEFAULT_BACKOFF_MS;
        }
    }

    /**
     * Computes the wait to apply before the next patient retry on {@code sourceId}. Honours an
     * explicit {@code Retry-After} (capped to {@link #PATIENT_MAX_BACKOFF_MS}); otherwise advances
     * the per-source step counter and the Nᵗʰ consecutive call returns
     * {@code min(N*1000 ms, PATIENT_MAX_BACKOFF_MS)}. The counter is reset via
     * {@link #resetPatientBackoff(String)}.
     */
    public long nextPatientBackoffMs(String sourceId, String retryAfterHeader) {
        // A valid header returns early and leaves the step counter unchanged. Example: "120" gives
        // min(120000, 60000) = 60000 ms.
        if (retryAfterHeader != null && !retryAfterHeader.isBlank()) {
            try {
                long seconds = Long.parseLong(retryAfterHeader.trim());
                if (seconds >= 0) {
                    return Math.min(seconds * 1_000L, PATIENT_MAX_BACKOFF_MS);
                }
            } catch (NumberFormatException ignored) {
                // fall through to the step schedule
            }
        }
        // A null source shares the "" counter, which resetPatientBackoff never clears because it
        // ignores blank ids.
        String key = sourceId == null ? "" : sourceId;
        // Atomic per key. Successive calls return 1, 2, 3 and so on, stopping at 60, so the wait
        // grows 1000, 2000, ... up to 60000 ms.
        int step = patientStepSeconds.merge(key, 1, (prev, one) -> Math.min(prev + one, 60));
        return step * 1_000L;
    }

    /** Resets the patient backoff step counter for {@code sourceId}. */
    public void resetPatientBackoff(String sourceId) {
        if (sourceId == null || sourceId.isBlank()) {
            return;
        }
        // Removing the entry restarts the next episode at the 1 s step.
        patientStepSeconds.remove(sourceId);
    }

    /**
     * Patient variant of {@link #isolateAfterBackoff(String, String)}.
     *
     * <p>An explicit {@code Retry-After} header is honoured (capped to
     * {@link #PATIENT_MAX_BACKOFF_MS}); otherwise the schedule is the linear
     * ramp {@code min(N*1000 ms, PATIENT_MAX_BACKOFF_MS)} driven by {@link #nextPatientBackoffMs}.
     * When {@code sourceId} is non-null/non-blank the wait is also recorded as source-wide
     * isolation, so other threads yield while this one retries.
     *
     * @param sourceId         source identifier for isolation tracking, or {@code null} to skip the
     *                         source-wide bookkeeping
     * @param retryAfterHeader the response {@code Retry-After} value, or {@code null}
     * @return the wait that was applied, in milliseconds
     */
    public long isolateAfterPatientBackoff(String sourceId, String retryAfterHeader) {
        long backoffMs = nextPatientBackoffMs(sourceId, retryAfterHeader);
        try {
            sleeper.sleep(backoffMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (sourceId != null && !sourceId.isBlank()) {
            // Unlike isolateAfterBackoff, the isolation lasts only as long as the wait just
            // applied, not ISOLATION_MS.
            long until = clock.millis() + backoffMs;
            isolatedUntilMillis.put(sourceId, until);
            log.warn("Patient-isolating enrich source {} for {} ms", sourceId, backoffMs);
        }
        return backoffMs;
    }
}
