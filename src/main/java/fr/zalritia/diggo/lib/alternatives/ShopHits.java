package fr.zalritia.diggo.lib.alternatives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Ranks the concrete hits a shop source returns: {@code SURE} first, the same track first, higher
 * score first, then cheaper, then by title.
 */
public final class ShopHits {

    /**
     * The price comparison compares BigDecimal by value, so 1.0 and 1.00 tie and fall through to
     * the title.
     */
    private static final Comparator<AlternativeHit> ORDER =
                    // An exact-core hit before a merely-similar one.
                    Comparator
                    .comparing((AlternativeHit h) -> h.confidence() == LocalAlternative.Confidence.SURE ? 0 : 1)
                    // Among exact-core hits, the same track first.
                    .thenComparing(h -> h.sameTrack() ? 0 : 1)
                    .thenComparing(Comparator.comparingInt(AlternativeHit::score).reversed())
                    // Price only breaks ties: cheaper first, offer-less last.
                    .thenComparing(ShopHits::firstPrice, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(AlternativeHit::title, String.CASE_INSENSITIVE_ORDER);

    /** A track with an offer sorts before one without when neither scores higher. */
    private static BigDecimal firstPrice(final AlternativeHit hit) {
        // Only the first offer's price is used, and it may itself be null, which sorts last.
        return hit.offers().isEmpty() ? null : hit.offers().get(0).price();
    }

    private ShopHits() {}

    /**
     * Orders hits best first, tolerating a {@code null} list, removing {@code null} entries and
     * removing duplicates. At most 20 {@code SURE} hits and 20 other hits are kept.
     */
    public static List<AlternativeHit> rank(final List<AlternativeHit> hits) {
        if (hits == null || hits.isEmpty()) {
            return List.of();
        }
        final List<AlternativeHit> ordered = new ArrayList<>();
        for (AlternativeHit hit : hits) {
            if (hit != null) {
                ordered.add(hit);
            }
        }
        // Sorting happens before dedupe, so whichever duplicate dedupe keeps comes from best-first
        // order.
        ordered.sort(ORDER);
        final List<AlternativeHit> deduped = AlternativeHits.dedupe(ordered);
        final List<AlternativeHit> capped = new ArrayList<>();
        int sure = 0;
        int possible = 0;
        for (AlternativeHit hit : deduped) {
            if (hit.confidence() == LocalAlternative.Confidence.SURE) {
                // The counter grows even after the cap is reached; it only gates adding.
                // Best-first order means the top 20 of each kind are kept.
                if (sure++ < 20) capped.add(hit);
            } else {
                if (possible++ < 20) capped.add(hit);
            }
        }
        return List.copyOf(capped);
    }
}
