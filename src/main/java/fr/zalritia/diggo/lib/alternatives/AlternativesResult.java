package fr.zalritia.diggo.lib.alternatives;

import java.util.List;
import java.util.Objects;

/**
 * What the orchestrator hands back after one search round: the merged, ranked hits when at least
 * one source answered, or an error summary when none did.
 *
 * <p>{@link State#OK} as soon as one or more sources answered - even with an empty result -
 * {@link State#ERROR} when all sources failed, {@link State#NOT_CONFIGURED} when no source can be
 * reached with the current configuration.
 *
 * <p>Hits are only kept in the {@link State#OK} state; {@link #errorMessage} is never {@code null}.
 */
public record AlternativesResult(AlternativesResult.State state, List<AlternativeHit> hits, String errorMessage) {

    public enum State { OK, ERROR, NOT_CONFIGURED }

    public AlternativesResult {
        Objects.requireNonNull(state, "state");
        // Hits are kept only in the OK state and are copied. Null or non-OK hits become an empty
        // list.
        hits = state == State.OK && hits != null ? List.copyOf(hits) : List.of();
        // A null message is stored as "", so callers never need a null check.
        errorMessage = Objects.requireNonNullElse(errorMessage, "");
    }

    /** At least one source answered: the merged ranked hits (possibly empty). */
    public static AlternativesResult ok(List<AlternativeHit> hits) {
        // An empty list still means OK, because at least one source answered.
        return new AlternativesResult(State.OK, hits, "");
    }

    /** Every source failed: the error summary. */
    public static AlternativesResult error(String message) {
        return new AlternativesResult(State.ERROR, List.of(), message);
    }

    public static AlternativesResult notConfigured() {
        return new AlternativesResult(State.NOT_CONFIGURED, List.of(), "");
    }
}
