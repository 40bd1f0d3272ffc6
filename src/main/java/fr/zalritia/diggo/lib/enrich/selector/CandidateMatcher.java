package fr.zalritia.diggo.lib.enrich.selector;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.model.Track;

import java.util.Comparator;
import java.util.List;

/**
 * Duration-based candidate matching and ranking for metadata enrichment.
 *
 * <p>Automatically selects a single candidate when exactly one falls within the
 * configured tolerance window of the track duration. Otherwise returns a
 * {@link MatchResult.NeedsChoice} containing up to {@code topN} candidates for manual selection.</p>
 *
 * <p>{@link #rank(Track, List)} orders an arbitrary list of candidates by absolute
 * duration distance, with {@code null}-duration candidates placed last. It does not
 * cap the list and is suitable for sorting partial results from an aggregated search.</p>
 *
 * <p>If the track duration is zero, or all candidate durations are {@code null},
 * {@link #match(Track, List)} falls back to {@link MatchResult.NeedsChoice} and
 * {@link #rank(Track, List)} returns the list unchanged.</p>
 */
public final class CandidateMatcher {

    private final long toleranceMs;
    private final int topN;

    /**
     * Creates a matcher with a 5-second duration tolerance and a cap of 5 choice candidates.
     */
    public CandidateMatcher() {
        // Defaults: a candidate within 5 000 ms of the track length auto-matches, and at most 5
        // choices are offered.
        this(5_000, 5);
    }

    /**
     * Creates a matcher with a caller-supplied tolerance and choice-list cap.
     *
     * @param toleranceMs duration tolerance in milliseconds for automatic selection
     * @param topN        maximum number of candidates included in a {@link MatchResult.NeedsChoice}
     */
    public CandidateMatcher(long toleranceMs, int topN) {
        this.toleranceMs = toleranceMs;
        this.topN = topN;
    }

    /**
     * Selects a candidate for {@code track} from {@code candidates}.
     *
     * <p>Returns {@link MatchResult.AutoMatched} when exactly one candidate is within tolerance.
     * Returns {@link MatchResult.NeedsChoice} in all other cases (zero matches, multiple matches,
     * zero-duration track, all-null durations). Returns {@link MatchResult.NoMatch} only when
     * {@code candidates} is empty.</p>
     */
    public MatchResult match(Track track, List<EnrichCandidate> candidates) {
        // Empty input is the only path to NoMatch. Every later branch has at least one candidate
        // to offer.
        if (candidates.isEmpty()) {
            return new MatchResult.NoMatch();
        }

        long trackMs = track.length().toMillis();
        boolean allNullDuration = candidates.stream().allMatch(c -> c.durationMs() == null);
        // A zero track length is excluded because otherwise any candidate of toleranceMs or
        // shorter would count as a match.
        if (trackMs == 0 || allNullDuration) {
            return new MatchResult.NeedsChoice(capped(candidates));
        }

        // Example with a 5 000 ms tolerance and a 180 000 ms track: 184 000 ms matches (gap 4
        // 000), but 186 000 ms does not (gap 6 000).
        List<EnrichCandidate> durationMatches = candidates.stream()
            .filter(c -> c.durationMs() != null)
            .filter(c -> Math.abs(c.durationMs() - trackMs) <= toleranceMs)
            .toList();

        if (durationMatches.size() == 1) {
            return new MatchResult.AutoMatched(durationMatches.get(0));
        }
        // Several matches are offered in input order, not sorted by gap, and are cut to topN.
        if (durationMatches.size() > 1) {
            return new MatchResult.NeedsChoice(capped(durationMatches));
        }
        // No candidate falls within tolerance — show the first N candidates in their original order.
        return new MatchResult.NeedsChoice(capped(candidates));
    }

    /**
     * Orders {@code candidates} by duration proximity to {@code track}.
     *
     * <p>Returns the list unchanged when the track duration is zero or no candidate
     * has a non-null duration. Candidates with {@code null} duration are placed at the end.
     * No cap is applied.</p>
     */
    public List<EnrichCandidate> rank(Track track, List<EnrichCandidate> candidates) {
        if (candidates.isEmpty()) {
            return List.of();
        }
        long trackMs = track.length().toMillis();
        boolean rankable = trackMs > 0 && candidates.stream().anyMatch(c -> c.durationMs() != null);
        if (!rankable) {
            return List.copyOf(candidates);
        }
        // Null durations map to Long.MAX_VALUE so they sort last. The sort is stable, so
        // candidates with equal gaps keep their input order.
        return candidates.stream()
            .sorted(Comparator.comparingLong(c ->
                c.durationMs() == null ? Long.MAX_VALUE : Math.abs(c.durationMs() - trackMs)))
            .toList();
    }

    private List<EnrichCandidate> capped(List<EnrichCandidate> list) {
        // topN must not be negative, or subList throws. A topN larger than the list keeps every
        // element.
        return List.copyOf(list.subList(0, Math.min(topN, list.size())));
    }
}
