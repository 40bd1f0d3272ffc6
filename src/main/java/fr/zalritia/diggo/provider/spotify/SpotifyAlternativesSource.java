/*
 * Runs Spotify Web API track searches and turns each returned item into an
 * AlternativeRanker.Candidate. Both search entry points hand runQuery to AlternativeQueries as the
 * per-query callback. runQuery gets a token, calls get, and passes the status and body through
 * outcome and then parse. Token state lives behind the injected TokenSupplier and invalidation
 * Runnable, not in this class. The JSON helpers treat missing, null or wrongly typed fields as
 * absent, skipping one item or field rather than failing the whole query.
 */
package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.alternatives.AlternativeQueries;
import fr.zalritia.diggo.lib.alternatives.AlternativeRanker;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.download.spotify.TokenSupplier;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * {@code AlternativesSource} for Spotify, over the Web API track search.
 * A 401 invalidates the token and retries the query once with a fresh one.
 */
public final class SpotifyAlternativesSource implements AlternativesSource {

    /**
     * Passed to AlternativeQueries as the source id and returned from id().
     */
    public static final String ID = "spotify";

    /** Results requested per search query. */
    private static final int SEARCH_LIMIT = 10;

    private static final String TRACK_PAGE_URL = "https://open.spotify.com/track/";

    /** Minimum width for an image to be picked as the cover. */
    private static final int COVER_MIN_WIDTH = 200;

    /**
     * Anchored at the start, so 1999-05-01 yields 1999, while a value that doesn't begin with four
     * digits gives no match.
     */
    private static final Pattern YEAR = Pattern.compile("^(\\d{4})");

    private static final Logger log = LoggerFactory.getLogger(SpotifyAlternativesSource.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient http;
    private final String apiBaseUrl;
    private final TokenSupplier tokens;
    /**
     * Run after a 401 and before the second getToken call that supplies the retry token.
     */
    private final Runnable invalidateToken;

    public SpotifyAlternativesSource(
            HttpClient http,
            String apiBaseUrl,
            TokenSupplier tokens,
            Runnable invalidateToken) {
        this.http = http;
        this.apiBaseUrl = apiBaseUrl;
        this.tokens = tokens;
        this.invalidateToken = invalidateToken;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AlternativesResult search(Track track) {
        return AlternativeQueries.run(ID, "Spotify", track, this::runQuery);
    }

    @Override
    public AlternativesResult searchText(String query, BooleanSupplier cancelled) {
        return AlternativeQueries.runText(ID, "Spotify", query, this::runQuery);
    }

    /**
     * Every failure is turned into a QueryOutcome rather than thrown. A token exception gives
     * failed, a blank token or a second 401 gives failedAndStop, and any other response goes on to
     * outcome.
     */
    private AlternativeQueries.QueryOutcome runQuery(String query) {
        String token;
        try {
            // An exception here is reported with its simple class name, e.g. token: IOException.
            token = tokens.getToken();
        } catch (IOException | RuntimeException e) {
            return AlternativeQueries.QueryOutcome.failed("token: " + e.getClass().getSimpleName());
        }
        if (token == null || token.isBlank()) {
            // No token: further queries would fail the same way.
            return AlternativeQueries.QueryOutcome.failedAndStop("no token");
        }
        try {
            Response response = get(query, token);
            if (response.status() == 401) {
                // Token rejected: fetch a fresh one and retry once.
                log.debug("Spotify alternatives: HTTP 401, fetching a new token");
                // Invalidation comes before the fresh getToken call, so the retry doesn't reuse
                // the rejected token.
                invalidateToken.run();
                String fresh = tokens.getToken();
                if (fresh == null || fresh.isBlank()) {
                    return AlternativeQueries.QueryOutcome.failedAndStop("no token");
                }
                response = get(query, fresh);
                // There is only one retry: a second 401 with the fresh token ends the query
                // instead of looping.
                if (response.status() == 401) {
                    return AlternativeQueries.QueryOutcome.failedAndStop("HTTP 401");
                }
            }
            AlternativeQueries.QueryOutcome outcome = outcome(response);
            log.debug("Spotify alternatives query [{}]: {} result(s), error={}", query,
                    outcome.items().size(), outcome.error());
            return outcome;
        } catch (IOException | RuntimeException e) {
            log.debug("Spotify alternatives query [{}] failed: {}", query, e.getClass().getSimpleName());
            return AlternativeQueries.QueryOutcome.failed(e.getClass().getSimpleName());
        }
    }

    private Response get(String query, String token) throws IOException {
        // This builds, e.g., apiBaseUrl/v1/search?q=daft+punk&type=track&limit=10. URLEncoder uses
        // form encoding, so spaces become plus signs.
        String url = apiBaseUrl + "/v1/search?q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&type=track&limit=" + SEARCH_LIMIT;
        HttpGet request = new HttpGet(url);
        request.setHeader("Authorization", "Bearer " + token);
        request.setHeader("Accept", "application/json");
        // The body is read fully as UTF-8 inside the response handler, and a response without an
        // entity gives an empty body.
        return http.execute(request, response -> {
            String body = response.getEntity() == null
                    ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Response(response.getCode(), body);
        });
    }

    /**
     * A 429 gives failedAndStop, and any other non-200 status gives failed with the code, e.g.
     * HTTP 503. Only a 200 body is parsed.
     */
    private static AlternativeQueries.QueryOutcome outcome(Response response) {
        if (response.status() == 429) {
            return AlternativeQueries.QueryOutcome.failedAndStop("HTTP 429");
        }
        if (response.status() != 200) {
            return AlternativeQueries.QueryOutcome.failed("HTTP " + response.status());
        }
        return parse(response.body());
    }

    private static AlternativeQueries.QueryOutcome parse(String body) {
        JsonNode root;
        try {
            root = MAPPER.readTree(body);
        } catch (JacksonException e) {
            return AlternativeQueries.QueryOutcome.failed("unexpected response");
        }
        if (root == null) {
            return AlternativeQueries.QueryOutcome.failed("unexpected response");
        }
        // path() returns a missing node rather than null, so an absent tracks or items field
        // reaches the isArray check.
        JsonNode items = root.path("tracks").path("items");
        if (!items.isArray()) {
            return AlternativeQueries.QueryOutcome.failed("unexpected response");
        }
        List<AlternativeRanker.Candidate> candidates = new ArrayList<>();
        // Items rejected by parseItem are dropped, so ten items can give fewer candidates, and an
        // empty array gives ok with an empty list.
        for (JsonNode item : items) {
            AlternativeRanker.Candidate parsed = parseItem(item);
            if (parsed != null) {
                candidates.add(parsed);
            }
        }
        return AlternativeQueries.QueryOutcome.ok(candidates);
    }

    /**
     * The item is skipped when the id fails isValidExternalId or the name is blank. Every other
     * field is optional.
     */
    private static AlternativeRanker.Candidate parseItem(JsonNode item) {
        if (item == null || !item.isObject()) {
            return null;
        }
        String id = text(item, "id");
        String title = text(item, "name");
        if (!AlternativeRanker.isValidExternalId(id) || title == null || title.isBlank()) {
            return null;
        }
        Integer durationSec = null;
        JsonNode durationMs = item.get("duration_ms");
        // Integer division truncates, so duration_ms 215000 gives 215, while 999 gives 0 and the
        // duration stays null.
        if (durationMs != null && durationMs.isNumber() && durationMs.asLong() / 1000L > 0L) {
            durationSec = (int) (durationMs.asLong() / 1000L);
        }
        // When album is absent, cover and year receive null and return null.
        JsonNode album = item.get("album");
        return new AlternativeRanker.Candidate(
                id,
                title,
                artistNames(item.get("artists")),
                durationSec,
                TRACK_PAGE_URL + id,
                text(item, "preview_url"),
                cover(album == null ? null : album.get("images")),
                year(album == null ? null : text(album, "release_date")),
                0);
    }

    /**
     * Non-blank names are joined with a comma and space, e.g. A, B. A missing or non-array field
     * gives the empty string, not null.
     */
    private static String artistNames(JsonNode artists) {
        StringJoiner names = new StringJoiner(", ");
        if (artists == null || !artists.isArray()) {
            return names.toString();
        }
        for (JsonNode artist : artists) {
            String name = text(artist, "name");
            if (name != null && !name.isBlank()) {
                names.add(name);
            }
        }
        return names.toString();
    }

    /**
     * The smallest image that is still ≥ {@value #COVER_MIN_WIDTH}px wide.
     * Falls back to the first image with a URL when none is wide enough.
     */
    private static String cover(JsonNode images) {
        if (images == null || !images.isArray()) {
            return null;
        }
        String best = null;
        // Starting at Long.MAX_VALUE lets the first width of at least 200 win, and a later one
        // replaces it only if strictly narrower. Widths 640, 300 and 64 pick 300. With only 64
        // available, the first URL seen is used.
        long bestWidth = Long.MAX_VALUE;
        String first = null;
        for (JsonNode image : images) {
            String url = text(image, "url");
            if (url == null) {
                continue;
            }
            if (first == null) {
                first = url;
            }
            JsonNode width = image.get("width");
            if (width != null && width.isNumber()) {
                long w = width.asLong();
                if (w >= COVER_MIN_WIDTH && w < bestWidth) {
                    best = url;
                    bestWidth = w;
                }
            }
        }
        return best != null ? best : first;
    }

    /** The leading four-digit year of a {@code release_date}, if any. */
    private static Integer year(String releaseDate) {
        if (releaseDate == null) {
            return null;
        }
        Matcher matcher = YEAR.matcher(releaseDate);
        // 2001 and 2001-03 both yield 2001.
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    /**
     * A non-object parent, an absent field or JSON null gives null. Other values go through
     * asText, so a number comes back as its text.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || !node.isObject()) {
            return null;
        }
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private record Response(int status, String body) {
    }
}
