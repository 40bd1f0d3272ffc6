package fr.zalritia.diggo.chat;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BiConsumer;

/**
 * Lightweight reachability cache for the configured chat LLM backend.
 *
 * <p>A {@link #check(Runnable)} performs one probe and caches the outcome;
 * {@link #cachedOrCheck(Runnable)} only probes again when the cached value is
 * older than {@link #ttl}.
 */
public final class ChatAvailability {

	/** Three-state summary. */
	public enum State { UNKNOWN, UP, DOWN }

	/** One observed check, with diagnostic detail. */
	public record Status(State state, String detail) {
		public boolean isUp() {
			return state == State.UP;
		}
	}

	private static final Duration DEFAULT_TTL = Duration.ofSeconds(30);
	private static final Status UNKNOWN = new Status(State.UNKNOWN, "");

	private final Clock clock;
	private final Duration ttl;
	/**
	 * Starts as UNKNOWN with checkedAt null; check() treats that state as "never measured".
	 */
	private Status last = UNKNOWN;
	private Instant checkedAt;
	private BiConsumer<Status, Status> changeListener;

	public ChatAvailability() {
		this(Clock.systemUTC(), DEFAULT_TTL);
	}

	ChatAvailability(Clock clock, Duration ttl) {
		this.clock = clock;
		this.ttl = ttl;
	}

	/** Snapshot of the last cached status. */
	public synchronized Status last() {
		return last;
	}

	/** Registers a side-effect every time the LLM status <b>changes</b>. */
	public synchronized void onChange(BiConsumer<Status, Status> listener) {
		this.changeListener = listener;
	}

	/**
	 * Runs one probe and updates the cache. The {@code probe} runnable must
	 * throw on failure; the exception's message becomes the {@code detail} of
	 * the returned {@link Status}.
	 */
	public synchronized Status check(Runnable probe) {
		final Status previous = last;
		try {
			probe.run();
			last = new Status(State.UP, "");
		} catch (RuntimeException e) {
			// Falls back to toString() so an exception without a message still yields a non-null
			// detail.
			final String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			last = new Status(State.DOWN, msg);
		}
		checkedAt = clock.instant();
		// Only flips between measured states count as "changes": the first
		// measurement out of UNKNOWN does not notify.
		if (changeListener != null && previous.state() != State.UNKNOWN
				&& previous.state() != last.state()) {
			// The listener runs while this monitor is held, so it must not block on another thread
			// that calls into this instance.
			changeListener.accept(previous, last);
		}
		return last;
	}

	/**
	 * Returns the cached status if it's younger than {@link #ttl}, otherwise
	 * runs {@link #check(Runnable)} to refresh. The first call always probes
	 * (cache is empty).
	 */
	public synchronized Status cachedOrCheck(Runnable probe) {
		// Fresh means strictly before checkedAt + ttl. With a 30s ttl and a check at t=0, a call
		// at t=29.9s returns the cache and one at t=30s probes again.
		if (checkedAt != null && clock.instant().isBefore(checkedAt.plus(ttl))) {
			return last;
		}
		return check(probe);
	}

	/** Drops the cached state so the next {@link #cachedOrCheck} probes again. */
	public synchronized void invalidate() {
		// Only the timestamp is cleared, so last() still returns the old status and the next
		// measured state is still compared against it for change notifications.
		this.checkedAt = null;
	}
}
