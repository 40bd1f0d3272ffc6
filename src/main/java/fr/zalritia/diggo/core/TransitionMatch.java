package fr.zalritia.diggo.core;

/**
 * The result of scoring the match of a transition between two consecutive tracks
 * (previous track {@code p} → current track {@code c}) in a playlist.
 *
 * <p>{@code total} is a single {@code 0..100} score combining three signals: the harmonic
 * fit of the keys (Camelot wheel), the balance of the BPMs and the genre proximity. Each
 * component (0..100) is kept for the tooltip / drill-down, and is {@code null} when the
 * corresponding tag is missing on one of the two tracks — the total is then made from the
 * available signals, re-normalized across their weights.
 *
 * <p>{@link #available()} is {@code false} (total 0, components {@code null}) when no signal
 * is usable for the transition (e.g. a fully untagged pair), so the route can omit the chip
 * rather than show a misleading score.
 */
public record TransitionMatch(
        boolean available,
        int total,
        Integer keyScore,
        Integer bpmScore,
        Integer genreScore
) {

    /** No usable signal: the route omits the chip. */
    public static TransitionMatch unavailable() {
        // A total of 0 here is not a score; callers must check available before reading total or
        // the components.
        return new TransitionMatch(false, 0, null, null, null);
    }
}
