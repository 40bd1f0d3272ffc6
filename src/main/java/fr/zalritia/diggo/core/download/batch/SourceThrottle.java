package fr.zalritia.diggo.core.download.batch;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntUnaryOperator;

/**
 * Per-source pacing so a full catalog isn't a request storm.
 * <p>
 * A small jittered delay precedes every title lookup so requests are spaced out instead of arriving back
 * to back, and a source that was rate limited recently is asked at reduced pace. A 429 carrying
 * {@code Retry-After} pauses the source for that long (capped); without it the pause backs off
 * exponentially up to a few minutes. {@link #reset} clears the source's failure streak. The backoff only
 * ever <em>adds</em> delay and never skips a title.
 * <p>
 * Clock, sleeper and jitter are injected so it's unit-testable without real sleeping.
 */
public final class SourceThrottle {

    /** Base delay added before every title request, in milliseconds. */
    private static final long BASE_JITTER_MILLIS = 100;
    /**
     * nextInt is given this as an exclusive bound, so the jitter falls in [0, 800] and the total
     * delay before a title is 100 to 900 ms.
     */
    private static final int JITTER_RANGE_MILLIS = 801;        // [0, 800]
    private static final long BACKOFF_BASE_SECONDS = 5;
    private static final Duration MAX_PAUSE = Duration.ofMinutes(5);
    private static final Duration REDUCED_PACE = Duration.ofMinutes(10);

    private final Clock clock;
    private final Sleeper sleeper;
    private final IntUnaryOperator jitterMillis;
    private final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    /** Injectable for tests; production wires {@link #system()}. */
    public SourceThrottle(Clock clock, Sleeper sleeper, IntUnaryOperator jitterMillis) {
        this.clock = clock;
        this.sleeper = sleeper;
        this.jitterMillis = jitterMillis;
    }

    /** Real UTC clock, thread sleeps and random jitter. */
    public static SourceThrottle system() {
        return new SourceThrottle(Clock.systemUTC(), Sleeper.threads(),
                bound -> ThreadLocalRandom.current().nextInt(bound));
    }

    /** Sleeps for the source's remaining 429 pause (if any), then a small jittered inter-title delay. */
    public void beforeTitle(String sourceId) throws InterruptedException {
        // The pause is slept in full before the jitter, so the title waits for both.
        Optional<Duration> pauseLeft = remainingPause(sourceId);
        if (pauseLeft.isPresent()) {
            sleeper.sleep(pauseLeft.get());
        }
        long delay = BASE_JITTER_MILLIS + jitterMillis.applyAsInt(JITTER_RANGE_MILLIS);
        if (isReducedPace(sourceId)) {
            // The doubled value is 200 to 1800 ms.
            delay *= 2;                                        // slower pace after a recent rate limit
        }
        sleeper.sleep(Duration.ofMillis(delay));
    }

    /**
     * Records a 429: pauses the source for the server's {@code Retry-After} (capped) if given, otherwise
     * an exponential backoff in the failure streak (capped). The streak keeps growing until a reset.
     */
    public void penalize(String sourceId, Optional<Duration> retryAfter) {
        // Each source has one State that is locked for every read and write, keeping failures and
        // both deadlines consistent across threads.
        State s = states.computeIfAbsent(sourceId, k -> new State());
        synchronized (s) {
            Instant now = clock.instant();
            Duration wait;
            if (retryAfter.isPresent()) {
                wait = min(retryAfter.get(), MAX_PAUSE);
            } else {
                // Capping the shift at 20 keeps 5 << shift far from long overflow; from the
                // seventh failure on (5 << 6 = 320 s) the 5-minute cap already applies.
                int shift = Math.min(s.failures, 20);          // 5s, 10s, 20s, ... bounded
                // Streak 0, 1, 2, 3 gives 5 s, 10 s, 20 s, 40 s; 300 s and beyond are cut to
                // MAX_PAUSE.
                wait = min(Duration.ofSeconds(BACKOFF_BASE_SECONDS << shift), MAX_PAUSE);
            }
            // The streak grows even when Retry-After set the wait, so a later 429 without the
            // header backs off from the higher step.
            s.failures++;
            s.pausedUntil = now.plus(wait);
            // Every 429 restarts the 10-minute doubled pace, independent of how short the pause
            // was.
            s.reducedUntil = now.plus(REDUCED_PACE);
        }
    }

    /** Clears the source's failure streak so the backoff starts over. */
    public void reset(String sourceId) {
        // No entry is created here, so resetting a source that never got a 429 leaves the map
        // unchanged.
        State s = states.get(sourceId);
        if (s != null) {
            synchronized (s) {
                // Only the streak is cleared; an active pause and the reduced pace still run to
                // their end.
                s.failures = 0;
            }
        }
    }

    /** Instant the source is paused until, or empty when it isn't paused. */
    public Optional<Instant> pausedUntil(String sourceId) {
        State s = states.get(sourceId);
        if (s == null) {
            return Optional.empty();
        }
        synchronized (s) {
            // A pause ending exactly now counts as over, so callers never see a zero or negative
            // remainder from this method.
            return s.pausedUntil == null || !s.pausedUntil.isAfter(clock.instant())
                    ? Optional.empty()
                    : Optional.of(s.pausedUntil);
        }
    }

    /** Whether {@code sourceId} is currently paced down after a recent rate limit. */
    public boolean isReducedPace(String sourceId) {
        State s = states.get(sourceId);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            return s.reducedUntil != null && clock.instant().isBefore(s.reducedUntil);
        }
    }

    /** Time left on the source's pause, or empty when it isn't paused. */
    public Optional<Duration> remainingPause(String sourceId) {
        // The clock is read again after pausedUntil, so the duration may be slightly shorter than
        // at the check, but it stays non-negative for a monotonic clock.
        return pausedUntil(sourceId).map(until -> Duration.between(clock.instant(), until));
    }

    private static Duration min(Duration a, Duration b) {
        // On equal durations the first argument is returned.
        return a.compareTo(b) <= 0 ? a : b;
    }

    private static final class State {
        private int failures;
        private Instant pausedUntil;
        private Instant reducedUntil;
    }
}
