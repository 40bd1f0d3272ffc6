package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.ScoreWarnToken;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Post-query filter for the {@code scoreWarn} facet ({@link ScoreWarnToken}).
 * <p>
 * The hint computation is injected as a function, and only invoked when a {@code scoreWarn}
 * usage is actually present.
 */
final class ScoreWarnFilter {

    private ScoreWarnFilter() {}

    /**
     * Keeps the tracks whose score-warning presence matches {@code mode} ({@code WARN} → at least
     * one issue; any other active mode → none). Returns {@code tracks} unchanged for
     * {@link ScoreWarnToken.Mode#NONE}.
     *
     * @param tracks      the candidate tracks
     * @param mode        scoreWarn polarity ({@code NONE} → pass-through)
     * @param hintsFor    batch hint computation; invoked once with the whole candidate set and only
     *                    when a scoreWarn usage is present
     */
    static List<Track> apply(List<Track> tracks,
                             ScoreWarnToken.Mode mode,
                             Function<List<Track>, Map<String, TrackScoreHints>> hintsFor) {
        return apply(tracks, List.of(mode), hintsFor);
    }

    /**
     * AND-combined scoreWarn usages (a track must satisfy every polarity). The hint computation runs
     * once over the candidate set when at least one usage is active.
     */
    static List<Track> apply(List<Track> tracks,
                             List<ScoreWarnToken.Mode> modes,
                             Function<List<Track>, Map<String, TrackScoreHints>> hintsFor) {
        // NONE entries are ignored, so a list holding only NONE values skips hint computation
        // altogether.
        List<ScoreWarnToken.Mode> active = modes.stream()
                .filter(m -> m != ScoreWarnToken.Mode.NONE)
                .toList();
        if (active.isEmpty()) {
            return tracks;
        }
        // Hints are computed once for the whole candidate set, not per track, so an expensive
        // batch runs a single time.
        Map<String, TrackScoreHints> hints = hintsFor.apply(tracks);
        return tracks.stream()
                .filter(t -> active.stream().allMatch(m -> matches(hints.get(t.id()), m)))
                .toList();
    }

    private static boolean matches(TrackScoreHints hints, ScoreWarnToken.Mode mode) {
        // A track missing from the hints map is treated as having no issue.
        boolean hasIssue = hints != null && !hints.isEmpty();
        return hasIssue == (mode == ScoreWarnToken.Mode.WARN);
    }
}
