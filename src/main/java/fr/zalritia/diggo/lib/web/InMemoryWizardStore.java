package fr.zalritia.diggo.lib.web;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Small thread-safe in-memory session store for short-lived wizard flows: random ids and
 * opportunistic expiry of old sessions, leaving each caller free to hold its own session
 * type and creation logic.
 *
 * @param <S> session type
 */
public final class InMemoryWizardStore<S> {

    private final Duration ttl;
    private final Function<S, Instant> createdAt;
    private final Clock clock;
    private final Map<String, S> sessions = new ConcurrentHashMap<>();

    /**
     * @param ttl how long after its creation a session is kept before opportunistic purge
     * @param createdAt how to read the session creation instant
     */
    public InMemoryWizardStore(final Duration ttl, final Function<S, Instant> createdAt) {
        this(ttl, createdAt, Clock.systemUTC());
    }

    /**
     * @param ttl how long after its creation a session is kept before opportunistic purge
     * @param createdAt how to read the session creation instant
     * @param clock clock used for expiry decisions
     */
    public InMemoryWizardStore(final Duration ttl,
                               final Function<S, Instant> createdAt,
                               final Clock clock) {
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        this.createdAt = Objects.requireNonNull(createdAt, "createdAt");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Purges expired entries, creates a session, and stores it. */
    public S create(final Function<String, S> factory) {
        // Expiry only happens on create, put, find and values; an idle store keeps stale sessions
        // until one of these runs.
        purgeExpired();
        String id = UUID.randomUUID().toString();
        // The factory receives the generated id so the session can carry its own key.
        S session = factory.apply(id);
        sessions.put(id, session);
        return session;
    }

    /** Purges expired entries and stores a session under the given id. */
    public void put(final String id, final S session) {
        purgeExpired();
        sessions.put(id, session);
    }

    /** Purges expired entries, then looks up a session. */
    public Optional<S> find(final String id) {
        purgeExpired();
        return Optional.ofNullable(sessions.get(id));
    }

    /** Removes a session without purging unrelated expired entries. */
    public void remove(final String id) {
        sessions.remove(id);
    }

    /** Clears all sessions. */
    public void clear() {
        sessions.clear();
    }

    /** Returns all live sessions after opportunistic expiry purge. */
    public List<S> values() {
        purgeExpired();
        // The copy is a snapshot, so later removals from the map never change the returned list.
        return List.copyOf(sessions.values());
    }

    private void purgeExpired() {
        // A session expires once its creation instant is strictly before now minus ttl; one
        // created exactly at the cutoff is kept.
        Instant cutoff = clock.instant().minus(ttl);
        // removeIf on the concurrent map's entry view is safe while other threads add or look up
        // sessions.
        sessions.entrySet().removeIf(e -> createdAt.apply(e.getValue()).isBefore(cutoff));
    }
}
