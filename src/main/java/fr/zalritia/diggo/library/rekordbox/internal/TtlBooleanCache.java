package fr.zalritia.diggo.library.rekordbox.internal;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * A simple thread-safe TTL cache for a single boolean value.
 * Backed by an injectable delegate ({@link BooleanSupplier}) and nano-clock ({@link LongSupplier}).
 * All state is accessed through synchronized methods, making it safe for concurrent access.
 */
final class TtlBooleanCache {
  private final BooleanSupplier delegate;
  private final long ttlNanos;
  private final LongSupplier nanoClock;

  /**
   * Separate from value so the first get() always queries the delegate, whatever checkedAt starts
   * at.
   */
  private boolean valid;
  private boolean value;
  private long checkedAt;

  /**
   * Creates a new TTL boolean cache.
   *
   * @param delegate   a supplier that produces the underlying boolean value
   * @param ttlNanos   the time-to-live in nanoseconds; cached values older than this are refreshed
   * @param nanoClock  a clock that returns the current nano-time (e.g. {@link System#nanoTime()})
   */
  TtlBooleanCache(BooleanSupplier delegate, long ttlNanos, LongSupplier nanoClock) {
    this.delegate = delegate;
    this.ttlNanos = ttlNanos;
    this.nanoClock = nanoClock;
  }

  /**
   * Returns the cached value if it is still valid (within ttlNanos since the last refresh),
   * otherwise queries the delegate to refresh the value.
   *
   * @return the current boolean value
   */
  synchronized boolean get() {
    long now = nanoClock.getAsLong();
    // The subtraction form stays correct across nanoTime wrap-around. Example: ttl 5 s, checked at
    // t=10 s, so calls at t<15 s return the cached value and t=15 s refreshes.
    if (!valid || now - checkedAt >= ttlNanos) {
      // The delegate runs while holding the lock, so concurrent callers wait for one scan instead
      // of each scanning.
      value = delegate.getAsBoolean();
      checkedAt = now;
      valid = true;
    }
    return value;
  }

  /** Invalidates the cache so the next {@link #get()} call will query the delegate. */
  synchronized void invalidate() {
    // Leaves value and checkedAt as they are; the valid flag alone forces the refresh.
    valid = false;
  }
}
