package fr.zalritia.diggo.core;

import java.util.Comparator;

/**
 * An unordered pair of ids, stored in a fixed order so {@code (a, b)} and {@code (b, a)} give the
 * same key. Used by the dismissal stores (duplicates, artists, genres) for lookups and storage.
 *
 * @param first  the smaller id ({@code null} sorts first)
 * @param second the other id
 */
public record DuplicatePairKey(String first, String second) {

    /**
     * nullsFirst lets a null id be ordered without throwing. The natural order of strings is
     * case-sensitive.
     */
    private static final Comparator<String> ORDER = Comparator.nullsFirst(Comparator.naturalOrder());

    /** The key of the pair, whatever order the ids are given in. */
    public static DuplicatePairKey of(String id1, String id2) {
        // Equal ids keep the given order. of("b", "a") and of("a", "b") both give ("a", "b").
        return ORDER.compare(id1, id2) <= 0
                ? new DuplicatePairKey(id1, id2)
                : new DuplicatePairKey(id2, id1);
    }
}
