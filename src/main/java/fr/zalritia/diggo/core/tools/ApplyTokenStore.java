package fr.zalritia.diggo.core.tools;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory one-time store backing the preview/apply token contract.
 *
 * <p>A token is issued during the preview step and must be presented on the
 * matching apply call, so the apply reuses the payload resolved at preview
 * time. Tokens are bound to their {@link ApplyKind} and expire after a TTL.</p>
 */
public final class ApplyTokenStore {

    /**
     * Added to the issue instant to get each entry's expiry, so every token lives exactly this
     * long unless consumed first.
     */
    private final Duration ttl;
    private final Clock clock;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public ApplyTokenStore(Duration ttl, Clock clock) {
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        this.clock = Objects.requireNonNull(clock, "clock");
        // A zero or negative TTL would make every token expire at issue, so it is rejected up
        // front.
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive");
        }
    }

    public ApplyTokenStore() {
        this(Duration.ofMinutes(5), Clock.systemUTC());
    }

    /** Issue a fresh token bound to {@code kind} for the given payload. */
    public String issue(ApplyKind kind, Object payload) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(payload, "payload");
        String token = UUID.randomUUID().toString();
        // Expired entries are swept on each issue so unconsumed tokens do not accumulate.
        Instant now = clock.instant();
        entries.values().removeIf(e -> e.expiresAt().isBefore(now));
        entries.put(token, new Entry(kind, payload, now.plus(ttl)));
        return token;
    }

    /**
     * Atomically remove and return the payload for {@code token}, validating
     * that it was issued for {@code expectedKind} and has not expired.
     */
    public <T> T consume(String token, ApplyKind expectedKind, Class<T> type) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(expectedKind, "expectedKind");
        Objects.requireNonNull(type, "type");
        // Removing before validating makes each token single-use even when the check then fails: a
        // wrong kind or type still burns it, and two concurrent consumers cannot both get the
        // entry.
        Entry entry = entries.remove(token);
        // An entry is still valid at the exact expiry instant; only a strictly later clock rejects
        // it.
        if (entry == null || entry.expiresAt().isBefore(clock.instant())) {
            throw new IllegalArgumentException("invalid or expired apply token");
        }
        if (entry.kind() != expectedKind) {
            throw new IllegalArgumentException("apply token kind mismatch: expected " + expectedKind
                    + " but was " + entry.kind());
        }
        // Checked before casting so a wrong type surfaces as IllegalArgumentException like the
        // other token failures, not ClassCastException.
        if (!type.isInstance(entry.payload())) {
            throw new IllegalArgumentException("apply token payload type mismatch");
        }
        return type.cast(entry.payload());
    }

    private record Entry(ApplyKind kind, Object payload, Instant expiresAt) {}
}
