package fr.zalritia.diggo.provider.bandcamp.search;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Extracts header fields from a Bandcamp album/track page. Bandcamp embeds the
 * release payload as JSON in the {@code data-tralbum} attribute of an element.
 *
 * <p>Price classification:</p>
 * <ul>
 *   <li>{@code trackinfo[0].is_purchasable} false ⇒
 *       {@link BandcampPageDetails.Price.Kind#UNAVAILABLE}</li>
 *   <li>{@code current.download_pref == FREE} (code from top-level
 *       {@code data-tralbum.FREE}, default 1) ⇒ {@link BandcampPageDetails.Price.Kind#FREE}</li>
 *   <li>{@code current.minimum_price} missing or negative ⇒
 *       {@link BandcampPageDetails.Price.Kind#UNKNOWN}</li>
 *   <li>{@code current.minimum_price == 0} ⇒ {@link BandcampPageDetails.Price.Kind#NAME_YOUR_PRICE}</li>
 *   <li>{@code current.minimum_price > 0} with {@code is_set_price} true ⇒
 *       {@link BandcampPageDetails.Price.Kind#FIXED}; otherwise
 *       {@link BandcampPageDetails.Price.Kind#OR_MORE}</li>
 * </ul>
 *
 * <p>Currency precedence: {@code priceCurrency} in {@code application/ld+json}
 * scripts ⇒ top-level {@code data-tralbum.currency} ⇒ {@code current.currency};
 * "" when none is found.</p>
 */
public final class BandcampPageParser {

    /**
     * One shared mapper is used for all parses, because the parser is stateless.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    /**
     * The first run of four digits wins, so "2019-03-01" gives 2019, and so does "01 Mar 2019
     * 00:00:00 GMT".
     */
    private static final Pattern YEAR = Pattern.compile("(\\d{4})");
    /**
     * Three letters in either case; matches are upper-cased, so "eur" is reported as "EUR".
     */
    private static final Pattern CURRENCY = Pattern.compile("[A-Za-z]{3}");
    /** download_pref code meaning "free" when the payload carries no FREE value. */
    private static final int DEFAULT_FREE_PREF = 1;

    private BandcampPageParser() {
    }

    /**
     * @param html the raw Bandcamp page HTML
     * @return the header fields found on the page
     * @throws BandcampChallengeException when Bandcamp served its Client Challenge page
     * @throws IOException when the page is empty or has no readable data-tralbum payload
     */
    public static BandcampPageDetails parse(String html) throws IOException {
        if (html == null || html.isBlank()) {
            throw new IOException("Empty Bandcamp page");
        }
        // This is checked before parsing, so a challenge page surfaces as
        // BandcampChallengeException and not as a missing data-tralbum payload.
        if (html.contains("Client Challenge")) {
            throw new BandcampChallengeException();
        }
        Document doc = Jsoup.parse(html);
        // Only the first element carrying the attribute is read.
        Element holder = doc.selectFirst("[data-tralbum]");
        if (holder == null) {
            throw new IOException("Bandcamp page has no data-tralbum data");
        }
        JsonNode tralbum;
        try {
            tralbum = MAPPER.readTree(holder.attr("data-tralbum"));
        } catch (JacksonException e) {
            // getOriginalMessage leaves out Jackson's location suffix, while the cause keeps the
            // full detail.
            throw new IOException("Unreadable data-tralbum: " + e.getOriginalMessage(), e);
        }
        // path() returns a missing node instead of null, so a page without "current" still parses,
        // and every field read from it comes back absent.
        JsonNode current = tralbum.path("current");
        return new BandcampPageDetails(
                tralbum.path("artist").asString(null),
                year(current, tralbum),
                durationMs(tralbum.path("trackinfo")),
                tags(doc),
                optionalLong(tralbum.path("art_id")),
                price(doc, tralbum, current));
    }

    /**
     * Derives the purchase classification and price. A non-numeric or negative
     * minimum is reported as UNKNOWN rather than guessed.
     */
    private static BandcampPageDetails.Price price(Document doc, JsonNode tralbum, JsonNode current) {
        String currency = currency(doc, tralbum, current);

        // Only an explicit false on the first track marks the release unavailable;
        // true/absent fall through to the price logic below.
        JsonNode purchasable = tralbum.path("trackinfo").path(0).path("is_purchasable");
        if (purchasable.isBoolean() && !purchasable.asBoolean()) {
            return new BandcampPageDetails.Price(BandcampPageDetails.Price.Kind.UNAVAILABLE, null, currency);
        }

        // The FREE code is read from the payload itself. Only when the payload carries none is 1
        // assumed.
        JsonNode freeCode = tralbum.path("FREE");
        int freePref = freeCode.isNumber() ? freeCode.asInt() : DEFAULT_FREE_PREF;
        JsonNode downloadPref = current.path("download_pref");
        // Setting the price to ZERO with FREE keeps free downloads comparable with
        // NAME_YOUR_PRICE.
        if (downloadPref.isNumber() && downloadPref.asInt() == freePref) {
            return new BandcampPageDetails.Price(BandcampPageDetails.Price.Kind.FREE, BigDecimal.ZERO, currency);
        }

        JsonNode minimumPrice = current.path("minimum_price");
        if (!minimumPrice.isNumber()) {
            return new BandcampPageDetails.Price(BandcampPageDetails.Price.Kind.UNKNOWN, null, currency);
        }
        // The price is built from the text form, not from a double, so 7.99 stays exactly 7.99
        // before rounding.
        BigDecimal value = new BigDecimal(minimumPrice.asString());
        // The zero check runs before the negative check, so 0 and 0.00 both mean name-your-price.
        if (value.signum() == 0) {
            return new BandcampPageDetails.Price(BandcampPageDetails.Price.Kind.NAME_YOUR_PRICE, BigDecimal.ZERO, currency);
        }
        if (value.signum() < 0) {
            return new BandcampPageDetails.Price(BandcampPageDetails.Price.Kind.UNKNOWN, null, currency);
        }
        JsonNode setPrice = current.path("is_set_price");
        // Both true and 1 mean a set price; any other value, or no value, means OR_MORE.
        boolean fixed = setPrice.isBoolean() ? setPrice.asBoolean() : (setPrice.isNumber() && setPrice.asInt() == 1);
        BandcampPageDetails.Price.Kind kind = fixed
                ? BandcampPageDetails.Price.Kind.FIXED
                : BandcampPageDetails.Price.Kind.OR_MORE;
        // With HALF_UP, 4.995 rounds to 5.00 and 10 becomes 10.00.
        return new BandcampPageDetails.Price(kind, value.setScale(2, RoundingMode.HALF_UP), currency);
    }

    /** Highest-precedence currency wins: JSON-LD offers, then tralbum fields. */
    private static String currency(Document doc, JsonNode tralbum, JsonNode current) {
        // Scripts are tried in document order, and an unreadable block is skipped rather than
        // failing the page.
        for (Element script : doc.select("script[type=application/ld+json]")) {
            JsonNode ld;
            try {
                ld = MAPPER.readTree(script.data());
            } catch (JacksonException e) {
                continue;
            }
            String found = priceCurrency(ld);
            if (found != null) {
                return found;
            }
        }
        // A tralbum currency that fails the three-letter check does not block the fallback to
        // current.currency.
        for (JsonNode node : List.of(tralbum.path("currency"), current.path("currency"))) {
            if (node.isTextual() && CURRENCY.matcher(node.asString()).matches()) {
                return node.asString().toUpperCase(Locale.ROOT);
            }
        }
        return "";
    }

    /** Walks a JSON-LD tree for the first valid {@code priceCurrency} string (depth-first, document order). */
    private static String priceCurrency(JsonNode node) {
        if (node == null) {
            return null;
        }
        if (node.isObject()) {
            JsonNode field = node.get("priceCurrency");
            if (field != null && field.isTextual()
                    && CURRENCY.matcher(field.asString()).matches()) {
                return field.asString().toUpperCase(Locale.ROOT);
            }
        }
        // Iterating a JsonNode visits array elements and object values, so the search reaches
        // nested offers.
        for (JsonNode child : node) {
            String found = priceCurrency(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Integer year(JsonNode current, JsonNode tralbum) {
        // The order sets the precedence: release_date, then album_release_date, then publish_date.
        for (String date : new String[] {
                current.path("release_date").asString(null),
                tralbum.path("album_release_date").asString(null),
                // last fallback
                current.path("publish_date").asString(null)}) {
            if (date == null) {
                continue;
            }
            Matcher m = YEAR.matcher(date);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return null;
    }

    /**
     * The first track's duration (seconds on trackinfo) in milliseconds, or
     * null when it is missing or not positive.
     */
    private static Long durationMs(JsonNode trackinfo) {
        // Any trackinfo that is not an array, or is empty, gives null rather than failing the
        // page.
        if (!trackinfo.isArray() || trackinfo.isEmpty()) {
            return null;
        }
        JsonNode duration = trackinfo.get(0).path("duration");
        if (!duration.isNumber() || duration.asDouble() <= 0) {
            return null;
        }
        // The value is rounded, not truncated: 215.48 s gives 215480 ms, and 0.0004 s gives 0.
        return Math.round(duration.asDouble() * 1000);
    }

    /** The release's tags, in page order, from the {@code .tralbum-tags} links. */
    private static List<String> tags(Document doc) {
        List<String> tags = new ArrayList<>();
        for (Element tag : doc.select(".tralbum-tags a.tag")) {
            String text = tag.text().strip();
            if (!text.isEmpty()) {
                tags.add(text);
            }
        }
        // The returned list is unmodifiable, and empty when the page has no tags.
        return List.copyOf(tags);
    }

    private static Long optionalLong(JsonNode node) {
        return node.isNumber() ? node.asLong() : null;
    }
}
