package fr.zalritia.diggo.lib.proposal;

import java.util.Map;

/**
 * One candidate set of metadata values for a track, from one source.
 *
 * @param source      where the values come from
 * @param artworkUrl  cover art address; null when none
 * @param previewUrl  audio preview address; null when none
 * @param durationMs  the source's track length in milliseconds; null when unknown
 * @param fields      proposed values keyed by field name ("title", "artist", "genre", "bpm" …)
 * @param distance    how far the source placed this candidate from the track (0 when not given)
 * @param score       confidence computed by {@link ProposalScorer}; 0 before scoring
 */
public record TrackProposal(
        ProposalSource source,
        String artworkUrl,
        String previewUrl,
        Long durationMs,
        Map<String, String> fields,
        double distance,
        double score) {

    /** An unscored proposal. */
    public TrackProposal(ProposalSource source, String artworkUrl, String previewUrl, Long durationMs,
                         Map<String, String> fields, double distance) {
        // The score starts at 0 and is changed only through withScore.
        this(source, artworkUrl, previewUrl, durationMs, fields, distance, 0.0);
    }

    /** A copy carrying the given score. */
    public TrackProposal withScore(double newScore) {
        // The copy holds the same source and fields map objects, not copies of them. Only the
        // score differs.
        return new TrackProposal(source, artworkUrl, previewUrl, durationMs, fields, distance, newScore);
    }
}
