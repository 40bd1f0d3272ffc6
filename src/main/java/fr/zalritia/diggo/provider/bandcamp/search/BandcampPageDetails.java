package fr.zalritia.diggo.provider.bandcamp.search;

import java.math.BigDecimal;
import java.util.List;

/**
 * The header fields parsed from a Bandcamp album/track page. Every field is
 * nullable/empty: the parser reports only what it found.
 *
 * <p>The duration is read from {@code data-tralbum.trackinfo[0].duration}
 * (seconds), the tags from the {@code .tralbum-tags} links and the art id from
 * {@code data-tralbum.art_id}.</p>
 */
public record BandcampPageDetails(String bandName, Integer year, Long durationMs, List<String> tags, Long artId,
        Price price) {

    /** Constructor without a price; the price is reported as UNKNOWN. */
    public BandcampPageDetails(String bandName, Integer year, Long durationMs, List<String> tags, Long artId) {
        // The currency is "" and not null, so callers can always treat the price's currency as
        // non-null.
        this(bandName, year, durationMs, tags, artId, new Price(Price.Kind.UNKNOWN, null, ""));
    }

    /**
     * Pricing parsed from the page {@code data-tralbum} payload.
     *
     * @param minimum buyer-facing minimum price, rounded HALF_UP to 2 dp, or null
     *                when no price applies
     * @param currency upper-case three-letter code from the embedded JSON-LD or the
     *                 tralbum data, or "" when none was found
     */
    public record Price(Kind kind, BigDecimal minimum, String currency) {
        /**
         * Constants are listed in the order the parser tests them: UNAVAILABLE and FREE win over
         * any minimum price.
         */
        public enum Kind {
            /** Free download. */
            FREE,
            /** Set price ("$20"). */
            FIXED,
            /** Open price, minimum given ("$15 or more"). */
            OR_MORE,
            /** "Name your price" with a $0 minimum. */
            NAME_YOUR_PRICE,
            /** Not purchasable ({@code is_purchasable} false). */
            UNAVAILABLE,
            /** Not inferable with certainty. */
            UNKNOWN
        }
    }
}
