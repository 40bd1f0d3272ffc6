package fr.zalritia.diggo.lib.externalsource;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds short-lived one-shot pairing tokens — 6-character random codes the
 * host issues and later consumes when a remote device presents them.
 *
 * <p>Tokens are single-use (consumed on first lookup) and expire after a TTL.
 * The alphabet avoids the visually ambiguous characters {@code 0/O/1/I} so the
 * code reads cleanly off a screen. In-memory only — a restart invalidates
 * outstanding codes.
 */
public final class PairingTokenStore {

    /** Visually unambiguous: no 0/O, 1/I. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * With 32 symbols and length 6 there are 32^6 = 1,073,741,824 possible codes.
     */
    private static final int TOKEN_LENGTH = 6;

    private final Duration ttl;
    private final Clock clock;
    /**
     * SecureRandom is used so codes cannot be predicted from earlier ones.
     */
    private final SecureRandom random = new SecureRandom();
    /** token → absolute expiry instant. */
    private final ConcurrentHashMap<String, Instant> tokens = new ConcurrentHashMap<>();

    public PairingTokenStore() {
        this(Duration.ofMinutes(5), Clock.systemUTC());
    }

    /** Custom TTL + clock. */
    public PairingTokenStore(Duration ttl, Clock clock) {
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        this.clock = Objects.requireNonNull(clock, "clock");
        // A zero or negative TTL would make every token expire immediately, so it is refused at
        // construction.
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive");
        }
    }

    /**
     * Issue a fresh token valid for the configured TTL. Regenerates on the
     * (vanishingly unlikely, 32^6) chance of colliding with a live token.
     */
    public String issue() {
        // Collisions are retried at most 32 times before giving up with an exception.
        for (int attempt = 0; attempt < 32; attempt++) {
            String token = randomToken();
            // putIfAbsent makes the uniqueness check and the insertion one atomic step under
            // concurrent issue calls. Expired entries are only removed when they are consumed, so
            // unconsumed codes stay in the map.
            if (tokens.putIfAbsent(token, clock.instant().plus(ttl)) == null) {
                return token;
            }
        }
        throw new IllegalStateException("could not allocate unique pairing token");
    }

    /**
     * Consume {@code token}: returns {@code true} if it existed and was not yet
     * expired, and removes it either way (one-shot — a failed attempt still
     * invalidates, so a leaked code can't be retried).
     */
    public boolean consume(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        // The input is normalized the same way issued codes look (stripped and uppercase), so "
        // abc234 " matches "ABC234". The remove is atomic, so two concurrent consumers cannot both
        // succeed.
        Instant expiresAt = tokens.remove(token.strip().toUpperCase(Locale.ROOT));
        // A token whose expiry equals the current instant still counts as valid.
        return expiresAt != null && !expiresAt.isBefore(clock.instant());
    }

    public long expiresInSeconds() {
        return ttl.toSeconds();
    }

    private String randomToken() {
        StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
        for (int i = 0; i < TOKEN_LENGTH; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
