package fr.zalritia.diggo.lib.alternatives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Canonical display order of the alternatives sources.
 *
 * <p>Ordering the sources once, here, keeps every view of them stable whatever
 * order their results arrive in. The order is curated rather than
 * alphabetical, with the local library first.</p>
 */
public final class AlternativesSourceOrder {

    /**
     * The canonical provider order. Unknown providers sort after every listed
     * one, with ties broken by identifier for a total order.
     */
    public static final List<String> ORDER =
        List.of("library", "bandcamp", "itunes", "deezer", "soundcloud", "spotify", "youtube");

    /**
     * nullsLast is needed because a null id ranks equal to unknown ids, and the tie-break must not
     * throw on it.
     */
    private static final Comparator<String> BY_ID =
        Comparator.nullsLast(Comparator.<String>naturalOrder());

    private static final Comparator<String> ORDERED =
        Comparator.comparingInt(AlternativesSourceOrder::rank).thenComparing(BY_ID);

    private AlternativesSourceOrder() {
    }

    /**
     * Returns the display rank of a provider identifier.
     *
     * @param sourceId the provider identifier (may be {@code null}).
     * @return the zero-based rank; listed providers are ordered by
     *         {@link #ORDER}, any unknown or null provider ranks last.
     */
    public static int rank(final String sourceId) {
        // indexOf does not throw on null, but the explicit guard keeps the null rank explicit. For
        // example, "itunes" ranks 2, and an unknown id ranks 7 (ORDER.size()).
        final int index = sourceId == null ? -1 : ORDER.indexOf(sourceId);
        return index < 0 ? ORDER.size() : index;
    }

    /**
     * Returns a comparator placing providers in {@link #ORDER}, unknown providers
     * last and ties broken alphabetically.
     *
     * @return the canonical provider comparator.
     */
    public static Comparator<String> comparator() {
        return ORDERED;
    }

    /**
     * Sorts a collection of source-bearing entries into the canonical order.
     *
     * @param items the entries to sort.
     * @param idOf  extracts the provider identifier from an entry.
     * @param <T>   the entry type.
     * @return a new unmodifiable list sorted in canonical order.
     */
    public static <T> List<T> sorted(final Collection<? extends T> items, final Function<? super T, String> idOf) {
        final List<T> copy = new ArrayList<>(items);
        // List.sort is stable, but ties are already broken by id, so equal-id entries keep their
        // input order.
        copy.sort(Comparator.comparing(idOf, ORDERED));
        return List.copyOf(copy);
    }
}
