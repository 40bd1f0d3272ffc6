package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proposal-modal resolution concern, isolated from the HTTP plumbing: the “already resolved?”
 * fingerprint memory, the per-track mutual exclusion between the modal and the look-ahead, and the
 * look-ahead prefetch on the background executor.
 *
 * <p>The {@link Resolver} is whatever actually does the work.
 */
final class ProposalResolutions {

  private static final Logger log = LoggerFactory.getLogger(ProposalResolutions.class);

  /** Resolves a track's proposals; may throw to signal failure. */
  interface Resolver {
    void resolve(Track track);
  }

  /** What we remember about a track already resolved this session. */
  private record Resolved(String fingerprint, long atMillis) {
  }

  private final Resolver resolver;
  private final Executor background;
  /** Per-track suppression of concurrent resolutions (look-ahead vs. opening the modal). */
  private final ConcurrentHashMap<String, CompletableFuture<Void>> inflight = new ConcurrentHashMap<>();
  /**
   * Tracks whose proposals are already resolved this session, with the fingerprint at that time.
   * A track stays “resolved” only while its fingerprint is unchanged and the entry is younger than
   * {@link #RESOLVED_FOR}.
   */
  private final ConcurrentHashMap<String, Resolved> resolved = new ConcurrentHashMap<>();
  /** Clock for freshness checks — injectable so the TTL gate is testable without sleeping. */
  private final LongSupplier clockMillis;

  /** How long a freshly-resolved track is considered done. */
  static final Duration RESOLVED_FOR = Duration.ofMinutes(30);

  ProposalResolutions(Resolver resolver, Executor background) {
    this(resolver, background, System::currentTimeMillis);
  }

  ProposalResolutions(Resolver resolver, Executor background, LongSupplier clockMillis) {
    this.resolver = resolver;
    this.background = background;
    this.clockMillis = clockMillis;
  }

  /**
   * Identity of the track data a resolution depends on: title and artist name. If it changes,
   * the remembered resolution no longer applies.
   */
  static String fingerprint(Track track) {
    String title = track.title() != null ? track.title() : "";
    String artist = track.artist() != null && track.artist().name() != null ? track.artist().name() : "";
    // The NUL separator keeps pairs distinct that plain concatenation would merge, e.g. ("ab","c")
    // and ("a","bc"). A null title or artist counts as "".
    return title + "\0" + artist;
  }

  boolean isResolved(Track track) {
    Resolved r = resolved.get(track.id());
    // Resolved only if the fingerprint still matches and the entry is younger than RESOLVED_FOR.
    // With a 30-minute TTL, an entry made at t=0 is stale from t=1,800,000 ms.
    return r != null
        && r.fingerprint().equals(fingerprint(track))
        && clockMillis.getAsLong() - r.atMillis() < RESOLVED_FOR.toMillis();
  }

  /**
   * Unlike isResolved, this ignores fingerprint and age, so a stale entry still counts.
   */
  boolean hasResolved(String trackId) {
    return resolved.containsKey(trackId);
  }

  boolean isInFlight(String trackId) {
    return inflight.containsKey(trackId);
  }

  /** Forget a resolution so the next one runs again. */
  void forget(String trackId) {
    resolved.remove(trackId);
  }

  /**
   * Runs {@code work} exclusively on {@code track} (per-track mutual exclusion). Waits while another
   * resolution of the same track is in progress, then runs. {@code markResolved} remembers the
   * outcome for the session. Exceptions propagate.
   */
  <T> T exclusive(Track track, boolean markResolved, Supplier<T> work) {
    CompletableFuture<Void> mine;
    // Loops because after a waited-on future completes, another caller may claim the slot first;
    // only the caller whose putIfAbsent returned null proceeds.
    while (true) {
      mine = new CompletableFuture<>();
      CompletableFuture<Void> other = inflight.putIfAbsent(track.id(), mine);
      if (other == null) {
        break;
      }
      // Failures of the other run are swallowed here; the wait is only for its completion.
      other.exceptionally(e -> null).join();
    }
    try {
      T result = work.get();
      if (markResolved) {
        // Recorded only after work succeeds, so a thrown resolution is retried next time.
        resolved.put(track.id(), new Resolved(fingerprint(track), clockMillis.getAsLong()));
      }
      return result;
    } finally {
      // The two-argument remove drops only this caller's own entry. Completing afterwards wakes
      // waiters, who then find the slot free.
      inflight.remove(track.id(), mine);
      mine.complete(null);
    }
  }

  /**
   * Resolves {@code track} for the proposal modal — exclusively, and skipping entirely if it was
   * already resolved. Returns false when the resolution was skipped.
   */
  boolean resolveIfNeeded(Track track, Resolver withProgress) {
    return exclusive(track, true, () -> {
      // Checked inside the exclusive section, so a modal that waited on a look-ahead skips the
      // work the look-ahead just did.
      if (isResolved(track)) {
        return false;
      }
      withProgress.resolve(track);
      return true;
    });
  }

  /**
   * Resolves the next track's proposals ahead of time on the background executor.
   * Quiet — no progress reporting — and idempotent: already-resolved/in-flight tracks are skipped,
   * failures logged at debug only. Returns whether a resolution was launched.
   */
  boolean prefetch(Track track) {
    // A cheap pre-check that can race; resolveIfNeeded re-checks under exclusion, so at worst the
    // background task finds nothing to do.
    if (isResolved(track) || isInFlight(track.id())) {
      return false;
    }
    background.execute(() -> {
      long start = System.nanoTime();
      try {
        if (resolveIfNeeded(track, resolver)) {
          log.debug("Proposals of the next title {} searched ahead in {} ms",
              track.id(), (System.nanoTime() - start) / 1_000_000);
        }
      } catch (RuntimeException e) {
        log.debug("Search ahead of title {} failed: {}", track.id(), e.getMessage());
      }
    });
    return true;
  }
}
