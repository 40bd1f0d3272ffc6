package fr.zalritia.diggo.lib.proposal;

/**
 * Weights of the proposal confidence score (see {@link ProposalScorer}).
 *
 * @param titleExact    title equal to the track's
 * @param titleFuzzy    title close to the track's
 * @param artistExact   artist equal to the track's
 * @param artistFuzzy   artist close to the track's
 * @param genreBoost    same genre
 * @param bpmBoost      same tempo (within one BPM, or half/double)
 * @param keyBoost      same key
 * @param yearBoost     same year
 * @param durationBoost full weight of a duration match, fading with the gap
 * @param sigmaSec      gap in seconds at which the duration weight has fallen to about 60 %
 * @param minScore      proposals scoring below this are dropped
 */
public record ScoringConfig(
        double titleExact,
        double titleFuzzy,
        double artistExact,
        double artistFuzzy,
        double genreBoost,
        double bpmBoost,
        double keyBoost,
        double yearBoost,
        double durationBoost,
        double sigmaSec,
        double minScore) {

    /** The default weights (the same as the {@code scoring} settings' defaults). */
    public static ScoringConfig defaults() {
        // With these values the best possible score is 12.0. A fuzzy title alone (2.0) passes
        // minScore 1.0, and so does genre alone (1.0, since the test is >=).
        return new ScoringConfig(3.0, 2.0, 3.0, 2.0, 1.0, 1.0, 0.5, 0.5, 3.0, 15.0, 1.0);
    }
}
