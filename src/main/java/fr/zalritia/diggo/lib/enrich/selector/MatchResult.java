package fr.zalritia.diggo.lib.enrich.selector;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;

import java.util.List;

/**
 * Result of matching a set of enrichment candidates against a known track.
 *
 * <p>Sealed interface: callers can use exhaustive {@code switch} over the three permitted cases.</p>
 *
 * <ul>
 *   <li>{@link AutoMatched} — exactly one candidate falls within the duration tolerance window.
 *       The caller may apply its metadata automatically.</li>
 *   <li>{@link NeedsChoice} — multiple candidates match, or zero candidates match but some
 *       exist. The caller should present {@link NeedsChoice#candidates()} to the user for selection.</li>
 *   <li>{@link NoMatch} — the input candidate list was empty.</li>
 * </ul>
 */
public sealed interface MatchResult
    permits MatchResult.AutoMatched, MatchResult.NeedsChoice, MatchResult.NoMatch {

    /**
     * Exactly one candidate matched by duration tolerance; the caller may proceed automatically.
     *
     * @param candidate the single matching candidate
     */
    record AutoMatched(EnrichCandidate candidate) implements MatchResult {}

    /**
     * Multiple candidates fall within the duration tolerance, or no candidate falls within it
     * but the input list was non-empty. The caller should present these candidates to the user.
     *
     * @param candidates candidate options for user selection, capped by the matcher
     */
    record NeedsChoice(List<EnrichCandidate> candidates) implements MatchResult {}

    /**
     * The input candidate list was empty; there is nothing to present to the user.
     */
    record NoMatch() implements MatchResult {}
}
