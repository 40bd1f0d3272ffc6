package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.SimilarCriteria;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The browser's list filter under the Similar editor state: the tracks matching the
 * current criteria, minus the hidden ones (a filter, never a deletion).
 */
public final class SimilarBrowserFilter {

    private SimilarBrowserFilter() {}

    /** {@code all} narrowed to what {@code source} similar-matches under {@code criteria},
     *  excluding {@code hiddenIds} — in input order. */
    public static List<Track> apply(List<Track> all, Track source, SimilarCriteria criteria,
                                     Set<String> hiddenIds) {
        // The predicate is built once per call from the source track and reused for every
        // candidate.
        Predicate<Track> pred = criteria.toPredicate(source);
        Stream<Track> stream = all.stream().filter(pred);
        // Skips the extra filter stage when nothing is hidden; the result is the same.
        if (!hiddenIds.isEmpty()) {
            stream = stream.filter(t -> !hiddenIds.contains(t.id()));
        }
        return stream.toList();
    }
}
