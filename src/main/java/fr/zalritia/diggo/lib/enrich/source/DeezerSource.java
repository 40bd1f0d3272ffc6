package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * {@link EnrichSource} backed by the public Deezer API (api.deezer.com).
 * No authentication is required for public search endpoints.
 *
 * <p>Failures are logged and yield an empty list, except catalog saturation which
 * is rethrown through {@link CatalogSaturation}. Responses are cached in
 * {@link EnrichCache} (keyed by the advanced query) to deduplicate repeated calls
 * for the same track.</p>
 */
public class DeezerSource implements EnrichSource {

    private static final Logger log = LoggerFactory.getLogger(DeezerSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient httpClient;
    private final String baseUrl;
    private final EnrichCache cache;

    /**
     * Creates a {@link DeezerSource} with default production settings.
     * No OAuth credential is required for the free Deezer API.
     */
    public DeezerSource() {
        this(EnrichHttpClients.noRetry(), "https://api.deezer.com", new EnrichCache());
    }

    /**
     * Creates a {@link DeezerSource} with an explicit HTTP client, base URL and cache.
     *
     * @param httpClient HTTP client to use for all requests
     * @param baseUrl    base URL of the Deezer API (no trailing slash)
     * @param cache      cache instance
     */
    public DeezerSource(HttpClient httpClient, String baseUrl, EnrichCache cache) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.cache = cache;
    }

    @Override
    public String name() {
        return "Deezer";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-deezer";
    }

    @Override
    public String iconColor() {
        return "#EF5466";
    }

    @Override
    public String pageUrl(String externalId) {
        if (externalId == null || externalId.isBlank()) return null;
        return "https://www.deezer.com/track/" + externalId;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        return cache.deleteEntry(cache.keyFor(buildQuery(track))) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        DiggoLog.enter(log, "search", "title", track.title(), "artist", sanitizeArtist(track));

        // The advanced query is the cache key even when the fulltext fallback supplies the
        // results. clearCacheForTrack rebuilds the same query, so it deletes the right entry.
        String advanced = buildQuery(track);
        String cacheKey = cache.keyFor(advanced);

        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) {
            DiggoLog.exit(log, "search", "cached, hits=" + cached.get().size());
            return cached.get();
        }

        try {
            List<EnrichCandidate> candidates = executeSearch(advanced, track);
            if (candidates.isEmpty()) {
                // Advanced filter (artist:"X" track:"Y") returned nothing; retry with a
                // looser fulltext query.
                String fulltext = buildFulltextQuery(track);
                // The fallback runs only when it would send a different, non-blank query. A track
                // with no artist and no title therefore issues a single request.
                if (!fulltext.isBlank() && !fulltext.equals(advanced)) {
                    log.debug("Deezer advanced search empty for '{}'; falling back to fulltext '{}'",
                        advanced, fulltext);
                    candidates = executeSearch(fulltext, track);
                }
            }
            // Empty results are cached as well, including those from a non-200 reply. The track is
            // not re-queried until the entry expires.
            cache.put(cacheKey, candidates);
            DiggoLog.exit(log, "search", "hits=" + candidates.size());
            return candidates;
        } catch (Exception e) {
            DiggoLog.exit(log, "search", "error");
            // Saturation must escape before the generic warning. Any other failure is logged and
            // yields an empty list that is not cached.
            CatalogSaturation.rethrow(e);
            log.warn("Deezer search failed for track {}: {}", track.title(), e.getMessage());
            return List.of();
        }
    }

    /**
     * Issues one GET /search with the given {@code query} and parses the response.
     * Returns an empty list on a non-200 response or when there is no usable {@code data}.
     */
    private List<EnrichCandidate> executeSearch(String query, Track track) throws Exception {
        String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
        // The query is URL-encoded as UTF-8, and the response is limited to 10 results.
        String url = baseUrl + "/search?q=" + encodedQuery + "&limit=10";

        HttpGet request = new HttpGet(url);

        String body = httpClient.execute(request, response -> {
            // Saturation is checked before the status code. This makes it surface as an exception
            // instead of turning into an empty body below.
            CatalogSaturation.throwIfSaturated(settingsId(), response.getCode(), retryAfter(response));
            if (response.getCode() != 200) {
                log.warn("Deezer returned HTTP {} for track {}", response.getCode(), track.title());
                // An empty body marks "no results", and executeSearch maps it to an empty list.
                return "";
            }
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        });

        if (body.isEmpty()) return List.of();
        return parseCandidates(body);
    }

    /**
     * Builds the primary Deezer advanced-search query string from {@code track}.
     *
     * <p>Strips parenthetical or bracketed suffixes (e.g. "(Remix)") from the title and
     * removes double quotes from artist and title.</p>
     *
     * <p>Package-private for unit testing.</p>
     */
    String buildQuery(Track track) {
        String artist = sanitizeArtist(track);
        String title = sanitizeTitle(track);
        // Example: artist Foo and title Bar (Remix) give artist:"Foo" track:"Bar".
        return "artist:\"" + artist + "\" track:\"" + title + "\"";
    }

    /**
     * Builds a fallback Deezer <em>fulltext</em> query ({@code q=<artist> <title>}) used when
     * the advanced query returns no results.
     *
     * <p>Returns an empty string when both artist and title are blank.</p>
     *
     * <p>Package-private for unit testing.</p>
     */
    String buildFulltextQuery(Track track) {
        String artist = sanitizeArtist(track);
        String title = sanitizeTitle(track);
        if (artist.isEmpty() && title.isEmpty()) return "";
        // strip drops the joining space when one side is empty, e.g. only an artist gives just the
        // artist name.
        return (artist + " " + title).strip();
    }

    private static String sanitizeArtist(Track track) {
        return track.artist() != null ? track.artist().name().replace("\"", "").trim() : "";
    }

    private static String sanitizeTitle(Track track) {
        String rawTitle = track.title() != null ? track.title() : "";
        // Cuts from the first ( or [ to the end, together with the spaces before it, so "Song
        // (Live) [Edit]" becomes "Song". Quotes are removed after the cut.
        return rawTitle.replaceAll("\\s*[\\(\\[].*", "").trim().replace("\"", "");
    }

    private static String retryAfter(ClassicHttpResponse response) {
        Header header = response.getFirstHeader("Retry-After");
        return header != null ? header.getValue() : null;
    }

    /**
     * Parses the JSON response from {@code GET /search}.
     *
     * <p>Package-private for unit testing.</p>
     *
     * @param responseBody JSON body returned by the API
     * @return parsed candidates, empty on missing {@code data} array or parse error
     */
    List<EnrichCandidate> parseCandidates(String responseBody) {
        try {
            JsonNode root = MAPPER.readTree(responseBody);
            JsonNode data = root.get("data");
            // A body without a data array, such as an error object, yields no candidates.
            if (data == null || !data.isArray()) return List.of();

            List<EnrichCandidate> result = new ArrayList<>();
            for (JsonNode item : data) {
                result.add(parseCandidate(item));
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to parse Deezer response: {}", e.getMessage());
            return List.of();
        }
    }

    private EnrichCandidate parseCandidate(JsonNode item) {
        String externalId = item.has("id") ? String.valueOf(item.get("id").asLong()) : null;
        String title = item.has("title") ? item.get("title").asText(null) : null;
        // Durations arrive in seconds, so 215 becomes 215 000 ms. A missing field leaves the value
        // null, which exempts the candidate from duration matching.
        Long durationMs = item.has("duration") ? item.get("duration").asLong() * 1000L : null;

        String artistName = null;
        JsonNode artistNode = item.get("artist");
        if (artistNode != null && !artistNode.isNull()) {
            artistName = artistNode.has("name") ? artistNode.get("name").asText(null) : null;
        }

        String albumTitle = null;
        String artworkUrl = null;
        Integer year = null;
        JsonNode albumNode = item.get("album");
        if (albumNode != null && !albumNode.isNull()) {
            albumTitle = albumNode.has("title") ? albumNode.get("title").asText(null) : null;
            artworkUrl = albumNode.has("cover_xl") ? albumNode.get("cover_xl").asText(null) : null;
            if (albumNode.has("release_date")) {
                String releaseDate = albumNode.get("release_date").asText(null);
                // Only the first four characters are read as the year. Shorter or non-numeric
                // values leave it null.
                if (releaseDate != null && releaseDate.length() >= 4) {
                    try {
                        year = Integer.parseInt(releaseDate.substring(0, 4));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }

        String previewUrl = item.has("preview") && !item.get("preview").isNull()
                ? item.get("preview").asText(null) : null;

        String rawJson;
        try {
            // If re-serialisation fails, the node's own string form is used instead, so rawJson is
            // always set.
            rawJson = MAPPER.writeValueAsString(item);
        } catch (Exception e) {
            rawJson = item.toString();
        }

        // Genres and labels are empty lists rather than null. Mood, theme, bpm and key are not
        // filled by this source.
        return new EnrichCandidate(
            "Deezer", externalId, title, artistName, albumTitle, year,
            durationMs, List.of(), List.of(), artworkUrl, previewUrl,
            null, null, rawJson,
            iconClass(), pageUrl(externalId), null, null
        );
    }
}
