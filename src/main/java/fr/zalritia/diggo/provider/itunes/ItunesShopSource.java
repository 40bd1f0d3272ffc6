package fr.zalritia.diggo.provider.itunes;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativeMatcher;
import fr.zalritia.diggo.lib.alternatives.AlternativeSearchQueries;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.ShopHits;
import fr.zalritia.diggo.lib.alternatives.ShopMatcher;
import fr.zalritia.diggo.lib.alternatives.ShopOffer;
import fr.zalritia.diggo.lib.alternatives.ShopSource;
import fr.zalritia.diggo.lib.model.Track;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * {@link ShopSource} backed by Apple's iTunes Store API — {@code GET /search?term=&media=music&entity=song&country=}.
 * The public API is unauthenticated, so there is no token: the marketplace ID is just the matched track's Apple ID and
 * the URL is its {@code trackViewUrl}.
 *
 * <p>A hit carries a single AAC offer priced per song (with a {@code free} flag) or per album when no song price is
 * available. Matching is delegated to the shared {@link ShopMatcher} and the result ordering to {@link ShopHits#rank}.
 * Any failure degrades to {@link AlternativesResult#error} rather than throwing.
 */
public final class ItunesShopSource implements ShopSource {

    /** Stable provider id. */
    public static final String ID = "itunes";

    /** Display name of the marketplace. */
    public static final String SHOP_NAME = "iTunes Store";

    /** Result cap requested from the search endpoint. */
    public static final int LIMIT = 25;

    /** The fixed iTunes audio format. */
    private static final String FORMAT = "AAC";

    private static final Logger log = LoggerFactory.getLogger(ItunesShopSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient http;
    private final String baseUrl;
    private final Supplier<String> country;

    /**
     * @param http    the HTTP client used for the search requests
     * @param baseUrl the iTunes catalog base URL ({@code https://itunes.apple.com})
     * @param country the store-country supplier, resolved per search
     */
    public ItunesShopSource(HttpClient http, String baseUrl, Supplier<String> country) {
        this.http = http;
        this.baseUrl = baseUrl;
        this.country = country;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AlternativesResult search(Track track) {
        // A blank title returns an empty success rather than an error, so a track that cannot be
        // searched is not reported as a failed shop.
        if (track.title() == null || track.title().isBlank()) {
            return AlternativesResult.ok(List.of());
        }
        List<String> variants = AlternativeSearchQueries.variants(track);
        if (variants.isEmpty()) {
            return AlternativesResult.ok(List.of());
        }
        // Only the first query variant is sent; later variants are never tried even when it
        // returns no match.
        String term = variants.get(0);
        // The country is resolved again here, so the supplier's value is revalidated and a null or
        // invalid value still falls back to the locale and then US.
        String storeCountry = ItunesCountries.resolve(country.get(), Locale.getDefault());
        // The term is encoded as form data (spaces become "+"); the country needs no encoding
        // because resolve only returns two ASCII letters.
        String encoded = URLEncoder.encode(term, StandardCharsets.UTF_8);
        String url = baseUrl + "/search?term=" + encoded + "&media=music&entity=song&limit=" + LIMIT + "&country="
                + storeCountry;

        Fetched fetched = fetch(url);
        // A transport or status failure becomes an error result; the catch in fetch means no
        // exception reaches the caller.
        if (fetched.error() != null) {
            log.debug("iTunes shop search [{}] failed: {}", term, fetched.error());
            return AlternativesResult.error(fetched.error());
        }
        List<AlternativeHit> hits;
        try {
            hits = parse(fetched.body(), track);
        } catch (JacksonException e) {
            log.debug("iTunes shop search [{}] failed: invalid JSON", term);
            return AlternativesResult.error("Invalid response");
        }
        log.debug("iTunes shop search [{}] in {}: {} result(s)", term, storeCountry, hits.size());
        return AlternativesResult.ok(hits);
    }

    /** One search fetch outcome — a body on 200, an error otherwise. */
    private record Fetched(String body, String error) {

        static Fetched ok(String body) {
            return new Fetched(body, null);
        }

        static Fetched failed(String error) {
            // A failure carries an empty body, so callers must check error() before using body().
            return new Fetched("", error);
        }
    }

    /** Fetches {@code url}, mapping a transport failure or a non-200 status to an error string. */
    private Fetched fetch(String url) {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/json");
        try {
            return http.execute(get, response -> {
                int code = response.getCode();
                // Any status other than 200, including other 2xx codes, is treated as a failure.
                if (code != 200) {
                    return Fetched.failed("HTTP " + code);
                }
                // A response with no entity yields an empty body, which the later JSON parse
                // handles.
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(),
                        StandardCharsets.UTF_8);
                return Fetched.ok(body);
            });
        } catch (Exception e) {
            // Messages mentioning a URL are left out of the error string
            String msg = e.getMessage();
            // An exception message containing "http" is dropped, so a request URL with its search
            // term never reaches the returned error string.
            boolean safe = msg != null && !msg.contains("http");
            return Fetched.failed(e.getClass().getSimpleName() + (safe ? ": " + msg : ""));
        }
    }

    /**
     * Extracts one hit per song result that matches the enriched track, ordered by {@link ShopHits#rank}.
     */
    private static List<AlternativeHit> parse(String body, Track track) {
        JsonNode root = MAPPER.readTree(body);
        List<AlternativeHit> hits = new ArrayList<>();
        // A body without a "results" array yields an empty hit list instead of an error.
        JsonNode results = root == null ? null : root.get("results");
        if (results != null && results.isArray()) {
            for (JsonNode item : results) {
                AlternativeHit hit = toHit(item, track);
                if (hit != null) {
                    hits.add(hit);
                }
            }
        }
        // Ranking happens after filtering, so only matched hits are ordered.
        return ShopHits.rank(hits);
    }

    /**
     * Maps one search result to a hit, or {@code null} when it is not a song, misses a required field, or does not match
     * the enriched {@code track} at all — a different track or an unrelated clip seeded by keyword. Such a hit is
     * discarded rather than kept and merely ranked last, so an unrelated result never reaches the shop list.
     */
    private static AlternativeHit toHit(JsonNode item, Track track) {
        if (!isSong(item)) {
            return null;
        }
        Long trackId = longValue(item.get("trackId"));
        String title = text(item, "trackName");
        String viewUrl = text(item, "trackViewUrl");
        // A result without an id, a title or a link cannot be offered, so it is skipped instead of
        // shown half-filled.
        if (trackId == null || title == null || viewUrl == null) {
            return null;
        }
        String artist = Optional.ofNullable(text(item, "artistName")).orElse("");
        // A missing duration is passed as null so the matcher judges on title and artists alone.
        Integer durationSec = durationSeconds(item.get("trackTimeMillis"));

        Optional<ShopMatcher.Match> match = ShopMatcher.classify(track.title(), ShopMatcher.currentArtists(track),
                ShopMatcher.currentSeconds(track), title, AlternativeMatcher.artistTokens(artist),
                durationSec == null ? null : durationSec.longValue());
        if (match.isEmpty()) {
            return null;
        }
        ShopMatcher.Match found = match.get();

        return new AlternativeHit(ID, String.valueOf(trackId), title, artist, durationSec, found.label(), viewUrl,
                List.of(offer(item, viewUrl)), text(item, "previewUrl"), text(item, "artworkUrl100"),
                ShopMatcher.score(found), yearOf(text(item, "releaseDate")), found.confidence(), found.sameTrack());
    }

    /**
     * The single offer of a hit: the per-song price when iTunes reports a non-negative one (exactly {@code 0} is a free
     * song), a positive per-album price otherwise, or an unpriced offer. The upper-cased currency (empty when absent)
     * and {@value #FORMAT} are attached.
     */
    private static ShopOffer offer(JsonNode item, String viewUrl) {
        String currency = Optional.ofNullable(text(item, "currency")).map(c -> c.toUpperCase(Locale.ROOT)).orElse("");
        BigDecimal trackPrice = decimal(item.get("trackPrice"));
        BigDecimal collectionPrice = decimal(item.get("collectionPrice"));
        BigDecimal price;
        String flag;
        // A negative trackPrice, such as an album-only track, falls through to the album price;
        // 0.994 rounds to 0.99 and a zero price is flagged "free".
        if (trackPrice != null && trackPrice.signum() >= 0) {
            price = trackPrice.setScale(2, RoundingMode.HALF_UP);
            flag = price.signum() == 0 ? "free" : "";
        } else if (collectionPrice != null && collectionPrice.signum() > 0) {
            price = collectionPrice.setScale(2, RoundingMode.HALF_UP);
            flag = "album";
        } else {
            price = null;
            flag = "";
        }
        return new ShopOffer(SHOP_NAME, viewUrl, price, currency, FORMAT, flag);
    }

    /**
     * Whether a result is a song. iTunes tags each result with {@code wrapperType} ({@code track}) and a {@code kind}
     * ({@code song}); a result carrying any other value is dropped, a missing tag is accepted.
     */
    private static boolean isSong(JsonNode item) {
        String wrapper = text(item, "wrapperType");
        // A missing wrapperType or kind is accepted, so results lacking these tags still count as
        // songs.
        if (wrapper != null && !"track".equals(wrapper)) {
            return false;
        }
        String kind = text(item, "kind");
        return kind == null || "song".equals(kind);
    }

    /** The song duration in seconds, or {@code null} when absent/zero (iTunes reports {@code trackTimeMillis}). */
    private static Integer durationSeconds(JsonNode node) {
        if (node == null || !node.isNumber() || node.asDouble() <= 0) {
            return null;
        }
        // The duration is rounded to the nearest second: 215499 ms gives 215 and 215500 ms gives
        // 216; under 500 ms rounds to 0 and yields null.
        long seconds = Math.round(node.asDouble() / 1000.0);
        return seconds > 0 ? (int) seconds : null;
    }

    /**
     * The 4-digit year prefixing an ISO 8601 {@code releaseDate}, or {@code null} when it cannot be read.
     */
    private static Integer yearOf(String releaseDate) {
        // Only the first four characters are parsed, so "2019-03-01T08:00:00Z" gives 2019.
        if (releaseDate == null || releaseDate.length() < 4) {
            return null;
        }
        try {
            return Integer.parseInt(releaseDate.substring(0, 4));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long longValue(JsonNode node) {
        return node != null && node.isNumber() ? node.asLong() : null;
    }

    /** Reads {@code trackPrice}/{@code collectionPrice}, returning {@code null} when absent or non-numeric. */
    private static BigDecimal decimal(JsonNode node) {
        // The price is built from the node's text to avoid going through double: 1.29 stays
        // exactly 1.29.
        return node != null && node.isNumber() ? new BigDecimal(node.asText()) : null;
    }

    /**
     * Reads a string field, treating a missing key, a JSON null, or a blank value alike — all yield {@code null} — so a
     * caller can use a single null check for every "absent" case.
     */
    private static String text(JsonNode node, String field) {
        // A non-object item, such as a stray array entry, yields null for every field, and toHit
        // then drops it.
        if (node == null || !node.isObject()) {
            return null;
        }
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        String text = value.asText();
        // A blank string counts as absent, so callers need only one null check.
        return text.isBlank() ? null : text;
    }
}
