/*
 * Holds apply tokens from previews under random UUID pending ids until the UI confirms, cancels or
 * they expire. registerFromPreview stores each entry with expiry now+ttl and first sweeps out
 * expired entries. confirm, confirmPending and cancel all go through take, which removes the entry
 * whatever the outcome, so each id can be used once; peek reads an entry without using it up.
 * Because the map is concurrent and take removes before checking, two confirms racing on one id
 * end with exactly one success.
 */
package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.core.tools.ApplyKind;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UI-only pending-apply registry. The opaque apply token is captured at
 * {@code preview_*} time and held until Confirm, cancel or expiry.
 */
public final class UiApplyGate {
    private final Duration ttl;
    private final Clock clock;
    private final Map<String, PendingApply> pending = new ConcurrentHashMap<>();

    public UiApplyGate(Duration ttl, Clock clock) {
        this.ttl = Objects.requireNonNull(ttl, "ttl");
        this.clock = Objects.requireNonNull(clock, "clock");
        // The null check runs first, so a null ttl reports "ttl" rather than failing here. A zero
        // or negative TTL is rejected because entries would be expired from the moment they are
        // created.
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("ttl must be positive");
        }
    }

    public UiApplyGate() {
        this(Duration.ofMinutes(5), Clock.systemUTC());
    }

    public PendingApply registerFromPreview(ApplyKind kind, String applyToken, String summary) {
        return registerFromPreview(kind, applyToken, summary, Map.of());
    }

    public PendingApply registerFromPreview(ApplyKind kind, String applyToken, String summary,
                                            Map<String, String> context) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(applyToken, "applyToken");
        if (applyToken.isBlank()) {
            throw new IllegalArgumentException("applyToken is required");
        }
        Instant now = clock.instant();
        Instant expiresAt = now.plus(ttl);
        // Expired entries are swept on each registration so previews never confirmed do not
        // accumulate.
        pending.values().removeIf(p -> p.expiresAt().isBefore(now));
        // A null summary is stored as "", so callers reading summary() never get null.
        PendingApply entry = new PendingApply(UUID.randomUUID().toString(), kind, applyToken, summary == null ? "" : summary,
                expiresAt, context);
        pending.put(entry.pendingId(), entry);
        return entry;
    }

    /** Single-use Confirm; removes the pending row and returns kind + apply token. */
    public PendingApply confirmPending(String pendingId) {
        return take(pendingId);
    }

    /** Confirm and return only the apply token. */
    public String confirm(String pendingId) {
        return take(pendingId).applyToken();
    }

    public void cancel(String pendingId) {
        take(pendingId);
    }

    public PendingApply peek(String pendingId) {
        Objects.requireNonNull(pendingId, "pendingId");
        PendingApply p = pending.get(pendingId);
        // isBefore means an entry is still valid at exactly its expiresAt instant. An expired
        // entry found here is also removed, even though peek does not use up live entries.
        if (p == null || p.expiresAt().isBefore(clock.instant())) {
            pending.remove(pendingId);
            throw new IllegalArgumentException("invalid or expired pending apply");
        }
        return p;
    }

    /**
     * Removes before checking expiry, so an expired id is purged rather than left for the next
     * sweep. Any second use of the same id, whether confirm or cancel, then fails with "invalid or
     * expired pending apply".
     */
    private PendingApply take(String pendingId) {
        Objects.requireNonNull(pendingId, "pendingId");
        PendingApply p = pending.remove(pendingId);
        if (p == null || p.expiresAt().isBefore(clock.instant())) {
            throw new IllegalArgumentException("invalid or expired pending apply");
        }
        return p;
    }
}
