package fr.zalritia.diggo.lib.metadata;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The full set of genre-cleanup signals to display in the wizard's hub:
 * orphans (0 tracks), similar-name groups, plus a per-genre list usable for
 * quick selection.
 *
 * @param genres         every genre, with orphan and similar-group flags
 *                       resolved ({@code similarGroupId} is the index of the
 *                       group in {@link #similarGroups})
 * @param orphanCount    number of orphan genres (precomputed for quick display)
 * @param similarGroups  connected components of the similarity graph (see
 *                       {@link GenreSimilarityDetector}). Members are genre
 *                       names. Empty when no similarities
 * @param totalGenres    number of genres (= {@code genres.size()})
 */
public record GenreStats(
        List<GenreRecord> genres,
        int orphanCount,
        List<Set<String>> similarGroups,
        int totalGenres) {

    /**
     * Total number of actionable cleanup issues (orphans + similar genres).
     * A genre both orphan AND similar counts once.
     */
    public int cleanupIssueCount() {
        // A null or empty list gives 0. orphanCount is not used here, so an orphan that is also
        // similar is not counted twice.
        if (genres == null || genres.isEmpty()) {
            return 0;
        }
        return (int) genres.stream()
                .filter(g -> g.isOrphan() || g.isSimilar())
                .count();
    }

    /**
     * Genres sorted by relevance to display: similar-name groups at the top,
     * then orphans (0 tracks), then the rest alphabetically.
     */
    public List<GenreRecord> forDisplay() {
        if (genres == null || genres.isEmpty()) {
            return List.of();
        }
        // The false value of !isSimilar sorts first, so similar genres come first and are ordered
        // by group index. For non-similar genres the index is -1 and does not matter. Orphans come
        // next, then names without case sensitivity, with null names last.
        return genres.stream()
                .sorted(Comparator
                        .comparing((GenreRecord g) -> !g.isSimilar())
                        .thenComparingInt(GenreRecord::similarGroupId)
                        .thenComparing(GenreRecord::isOrphan, Comparator.reverseOrder())
                        .thenComparing(GenreRecord::name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .toList();
    }
}
