package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.download.SourceCandidate;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * HTTP-backed client for Deezer {@code /search}. Anonymous: no OAuth flow,
 * no token cache, just an advanced query of the form
 * {@code artist:"..." track:"..."} sent to Deezer's public catalog.
 *
 * <p>If the advanced query returns zero hits we retry once with a plain-text
 * fulltext search.
 *
 * <p>Faults: {@link #search} turns any failure into an empty {@link List};
 * {@link #searchOrThrow} surfaces it as a {@link SearchFailedException}.
 */
public final class HttpDeezerCatalogSearch implements DeezerCatalogSearch {

    private static final Logger log = LoggerFactory.getLogger(HttpDeezerCatalogSearch.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * Applies to each request, so one search can fetch up to 20 results when the fallback also
     * runs.
     */
    private static final int SEARCH_LIMIT = 10;

    private final HttpClient httpClient;

    private final String apiBaseUrl;

    /**
     * @param httpClient  HTTP client, must not be null
     * @param apiBaseUrl  Deezer API base URL, trailing slash optional
     */
    public HttpDeezerCatalogSearch(HttpClient httpClient, String apiBaseUrl) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        // A trailing slash is dropped so the "/search" path is not doubled. A null base URL throws
        // NullPointerException here.
        this.apiBaseUrl = stripTrailingSlash(apiBaseUrl);
    }

    @Override
    public List<SourceCandidate> search(String artist, String title) {
        try {
            return searchOrThrow(artist, title);
        } catch (SearchFailedException e) {
            return List.of();
        }
    }

    /**
     * Variant of {@link #search} that surfaces {@link SearchFailedException}
     * on a transport / parse / HTTP-status failure instead of collapsing it to
     * an empty list. Used by {@link CachingDeezerCatalogSearch}.
     *
     * <p>Blank inputs still short-circuit to an empty list without consulting
     * the network.
     *
     * @param artist free-text artist, may be {@code null} or blank
     * @param title  free-text title, may be {@code null} or blank
     * @return the candidates from Deezer, in Deezer's order;
     * empty list when both inputs are blank or Deezer returned no hits
     * @throws SearchFailedException on transport, decode, or non-200 errors
     */
    public List<SourceCandidate> searchOrThrow(String artist, String title) {
        String advanced = buildAdvancedQuery(artist, title);
        // Both inputs blank: return before any network call.
        if (advanced.isBlank()) {
            return List.of();
        }
        List<SourceCandidate> advancedHits = executeSearch(advanced);
        if (!advancedHits.isEmpty()) {
            return advancedHits;
        }
        // The plain-text fallback is noisier but can find tracks the advanced
        // query misses; it only runs when the advanced query found nothing.
        String fulltext = buildFulltextQuery(artist, title);
        if (fulltext.isBlank() || fulltext.equals(advanced)) {
            return List.of();
        }
        log.debug("Deezer advanced search empty for '{}'; falling back to fulltext '{}'", advanced, fulltext);
        return executeSearch(fulltext);
    }

    /**
     * Run a single Deezer {@code /search} call.
     *
     * @param query raw Deezer query, URL-encoded here
     * @return the candidates
     * @throws SearchFailedException on transport, decode, non-200 or empty-body errors
     */
    private List<SourceCandidate> executeSearch(String query) {
        // The whole query is encoded, including quotes and colons. For example, artist:"a" becomes
        // artist%3A%22a%22 and spaces become '+'.
        String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
        String url = apiBaseUrl + "/search?q=" + encodedQuery + "&limit=" + SEARCH_LIMIT;
        try {
            HttpGet request = new HttpGet(url);
            // A non-200 status is thrown from inside the response handler, so the body is never
            // read.
            String body = httpClient.execute(request, response -> {
                if (response.getCode() != 200) {
                    log.warn("Deezer search returned HTTP {} for {}", response.getCode(), query);
                    throw new SearchFailedException("Deezer search returned HTTP " + response.getCode());
                }
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            });
            // An empty body counts as a failure. A body with no hits, such as {"data":[]}, is a
            // success with an empty list.
            if (body.isEmpty()) {
                throw new SearchFailedException("Deezer search returned an empty body");
            }
            return parseCandidates(body);
        } catch (SearchFailedException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Deezer catalog search failed for {}: {}", query, e.getMessage());
            throw new SearchFailedException("Deezer catalog search failed: " + e.getMessage(), e);
        }
    }

    /**
     * Build Deezer's advanced query string. Strips everything from the first
     * {@code (} or {@code [} in the title and quotes both fields. Returns an
     * empty string when both inputs are blank after sanitising; the caller
     * treats that as "skip".
     *
     * @param artist free-text artist, may be null
     * @param title  free-text title, may be null
     * @return the advanced query string, or empty when both inputs are blank
     */
    static String buildAdvancedQuery(String artist, String title) {
        String safeArtist = sanitizeArtist(artist);
        String safeTitle = sanitizeTitle(title);
        // Empty only when both fields are empty. A blank artist still yields artist:""
        // track:"creep".
        if (safeArtist.isEmpty() && safeTitle.isEmpty()) {
            return "";
        }
        // Double quotes were removed from both fields, so neither can end its quoted value early.
        return "artist:\"" + safeArtist + "\" track:\"" + safeTitle + "\"";
    }

    /**
     * Build the plain-text fallback query. Empty when both inputs are blank;
     * otherwise the sanitised concatenation, stripped of leading / trailing
     * whitespace.
     *
     * @param artist free-text artist, may be null
     * @param title  free-text title, may be null
     * @return the fulltext query, or empty when both inputs are blank
     */
    static String buildFulltextQuery(String artist, String title) {
        String safeArtist = sanitizeArtist(artist);
        String safeTitle = sanitizeTitle(title);
        if (safeArtist.isEmpty() && safeTitle.isEmpty()) {
            return "";
        }
        // strip removes the joining space when one side is empty: "" + " " + "creep" becomes
        // "creep".
        return (safeArtist + " " + safeTitle).strip();
    }

    private static String sanitizeArtist(String artist) {
        // Unlike the title, the artist keeps its parentheses and brackets; only quotes and outer
        // whitespace go.
        return artist != null ? artist.replace("\"", "").trim() : "";
    }

    private static String sanitizeTitle(String title) {
        String rawTitle = title != null ? title : "";
        // Drop everything from the first parenthesised / bracketed suffix on
        // (e.g. "(Radio Edit)", "[2011 Remaster]").
        return rawTitle.replaceAll("\\s*[\\(\\[].*", "").trim().replace("\"", "");
    }

    private List<SourceCandidate> parseCandidates(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            JsonNode data = root.get("data");
            // A missing or non-array "data" is treated as no hits rather than a failure, so the
            // fulltext fallback can still run.
            if (data == null || !data.isArray()) {
                return List.of();
            }
            List<SourceCandidate> out = new ArrayList<>();
            for (JsonNode item : data) {
                // One candidate per element, in Deezer's order; elements with missing fields are
                // kept with nulls.
                out.add(parseCandidate(item));
            }
            return out;
        } catch (Exception e) {
            log.warn("Failed to parse Deezer search response: {}", e.getMessage());
            throw new SearchFailedException("Failed to parse Deezer search response", e);
        }
    }

    private static SourceCandidate parseCandidate(JsonNode item) {
        String externalId = item.has("id") ? String.valueOf(item.get("id").asLong()) : null;
        String trackTitle = item.has("title") ? item.get("title").asText(null) : null;
        Integer durationSeconds = item.has("duration") ? item.get("duration").asInt() : null;
        String artistName = null;
        JsonNode artistNode = item.get("artist");
        // Guards against a missing "artist" field, a JSON null, and an artist object without a
        // name.
        if (artistNode != null && !artistNode.isNull() && artistNode.has("name")) {
            artistName = artistNode.get("name").asText(null);
        }
        String artworkUrl = null;
        JsonNode albumNode = item.get("album");
        if (albumNode != null && !albumNode.isNull() && albumNode.has("cover_xl")) {
            artworkUrl = albumNode.get("cover_xl").asText(null);
        }
        // A page link exists only when the item had an id.
        String pageUrl = externalId != null ? "https://www.deezer.com/track/" + externalId : null;
        return new SourceCandidate("deezer", externalId, trackTitle, artistName, durationSeconds, artworkUrl, pageUrl,
                null);
    }

    /**
     * Thrown by {@link #searchOrThrow} when the underlying Deezer request
     * fails: transport error, non-200 status, empty body, or a response
     * body that doesn't parse. Subclassing {@link RuntimeException} lets it
     * pass through the lambda given to the cache's {@code getOrLoad}.
     *
     * <p>Distinct from a successful "no candidates" response (which is
     * encoded as an empty {@link List}).
     */
    public static final class SearchFailedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        SearchFailedException(String message) {
            super(message);
        }

        SearchFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static String stripTrailingSlash(String base) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
