package fr.zalritia.diggo.lib.metadata;

/**
 * Minimal lookup contract over the "not-the-same" genre dismissals, used by
 * {@link GenreStatsComputer} to keep dismissed pairs apart without depending
 * on the store itself.
 */
@FunctionalInterface
public interface GenreDismissalView {

    /** No dismissal: every pair is connected. */
    GenreDismissalView NONE = (id1, id2) -> false;

    /** {@code true} when this pair was dismissed as "not the same". */
    boolean isDismissed(String genreId1, String genreId2);
}
