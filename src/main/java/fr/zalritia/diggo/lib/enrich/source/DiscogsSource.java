package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.model.Track;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * {@link EnrichSource} backed by the Discogs database API.
 *
 * <p>Requires a static user token — Discogs PAT (Personal Access Token) generated at
 * <a href="https://www.discogs.com/settings/developers">Discogs Personal Access Tokens</a>.
 * Reference doc: <a href="https://www.discogs.com/developers">Discogs Developers</a>.</p>
 *
 * <p>If no token is configured, {@link #search(Track)} returns an empty list and logs
 * a debug message once (no per-track spam in batch mode).</p>
 *
 * <p>Failures are logged and yield an empty list, except catalog saturation which
 * is rethrown through {@link CatalogSaturation}. Responses are cached in
 * {@link EnrichCache} to deduplicate repeated calls for the same track.</p>
 */
public class DiscogsSource implements EnrichSource {

    private static final Logger log = LoggerFactory.getLogger(DiscogsSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient httpClient;
    private final String baseUrl;
    private final String userToken;
    private final EnrichCache cache;

    /** Log only once per source lifetime if no token is configured (avoids per-track spam in batch). */
    private final AtomicBoolean warnedMissingToken = new AtomicBoolean(false);

    /**
     * Creates a {@link DiscogsSource} with explicit dependencies.
     *
     * @param httpClient used for Discogs API calls
     * @param baseUrl    Discogs API root (e.g. {@code "https://api.discogs.com"})
     * @param userToken  Discogs personal access token; source silently no-ops when blank
     * @param cache      shared enrichment cache (avoids re-querying the same track)
     */
    public DiscogsSource(HttpClient httpClient, String baseUrl, String userToken, EnrichCache cache) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.userToken = userToken;
        this.cache = cache;
    }

    /** {@inheritDoc} */
    @Override
    public String name() {
        return "Discogs";
    }

    @Override
    public String iconClass() {
        return "/static/icons/catalogs/discogs.png";
    }

    @Override
    public String pageUrl(String externalId) {
        if (externalId == null || externalId.isBlank()) return null;
        return "https://www.discogs.com/release/" + externalId;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        return cache.deleteEntry(cache.keyFor(buildQuery(track))) ? 1 : 0;
    }

    /** {@inheritDoc} — returns empty list (logged once at debug) when the user token is absent. */
    @Override
    public List<EnrichCandidate> search(Track track) {
        // The token check comes before the cache lookup, so with a blank token even cached results
        // are never returned.
        if (userToken == null || userToken.isBlank()) {
            // compareAndSet lets exactly one call log the message, even when searches run
            // concurrently.
            if (warnedMissingToken.compareAndSet(false, true)) {
                log.debug("Discogs user token is not configured; skipping Discogs search");
            }
            return List.of();
        }

        String query = buildQuery(track);
        // The key is built from unencoded values. clearCacheForTrack depends on buildQuery
        // producing this same string.
        String cacheKey = cache.keyFor(query);

        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) return cached.get();

        String artist = extractArtist(track);
        String title = extractTitle(track);
        String encodedArtist = URLEncoder.encode(artist, StandardCharsets.UTF_8);
        String encodedTitle = URLEncoder.encode(title, StandardCharsets.UTF_8);
        // Artist and title go in separate parameters, each URL-encoded as UTF-8. Only releases are
        // requested, 10 per page.
        String url = baseUrl + "/database/search?artist=" + encodedArtist + "&q=" + encodedTitle
                + "&type=release&per_page=10";

        try {
            HttpGet request = new HttpGet(url);
            // The token is sent on every request, in the Discogs "token=" form of the
            // Authorization header.
            request.setHeader("Authorization", "Discogs token=" + userToken);
            request.setHeader("User-Agent", "diggo-app/0.1");

            String body = httpClient.execute(request, response -> {
                // Saturation is checked before the status code, so it becomes an exception instead
                // of an empty body.
                CatalogSaturation.throwIfSaturated(settingsId(), response.getCode(), retryAfter(response));
                if (response.getCode() != 200) {
                    log.warn("Discogs search returned HTTP {} for track {}", response.getCode(), track.title());
                    // A non-200 reply returns before the cache put below, so it is not cached and
                    // the next search tries again.
                    return "";
                }
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

                // Simple rate-limit guard: check the remaining quota header.
                Header[] headers = response.getHeaders("X-Discogs-Ratelimit-Remaining");
                if (headers.length > 0) {
                    String remaining = headers[0].getValue();
                    try {
                        int r = Integer.parseInt(remaining.trim());
                        // When one request or fewer remains, this thread sleeps one second before
                        // returning, which delays the caller too.
                        if (r <= 1) {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored so callers can still see it. The body
                        // read above is still returned.
                        Thread.currentThread().interrupt();
                        log.warn("Interrupted while waiting for Discogs rate limit");
                    } catch (NumberFormatException nfe) {
                        // Non-numeric rate-limit header value — ignore.
                    }
                }

                return responseBody;
            });

            if (body.isEmpty()) return List.of();

            List<EnrichCandidate> candidates = parseCandidates(body);
            cache.put(cacheKey, candidates);
            return candidates;
        } catch (Exception e) {
            // Saturation must escape before the generic warning. Any other failure yields an empty
            // list that is not cached.
            CatalogSaturation.rethrow(e);
            log.warn("Discogs search failed for track {}: {}", track.title(), e.getMessage());
            return List.of();
        }
    }

    private static String extractArtist(Track track) {
        return track.artist() != null ? track.artist().name().replace("\"", "") : "";
    }

    private static String extractTitle(Track track) {
        return track.title() != null ? track.title().replace("\"", "") : "";
    }

    /** Returns the cache query: {@code "artist=X q=Y"} (hashed by {@link EnrichCache#keyFor}). */
    String buildQuery(Track track) {
        // Example: artist Foo and title Bar give "artist=Foo q=Bar". Unlike DeezerSource, the
        // values are not trimmed.
        return "artist=" + extractArtist(track) + " q=" + extractTitle(track);
    }

    private static String retryAfter(ClassicHttpResponse response) {
        Header header = response.getFirstHeader("Retry-After");
        return header != null ? header.getValue() : null;
    }

    /**
     * Parses {@code GET /database/search} JSON response.
     *
     * <p>Package-private for unit testing.</p>
     *
     * @param responseBody JSON body returned by the API
     * @return parsed candidates, empty on missing {@code results} array or parse error
     */
    List<EnrichCandidate> parseCandidates(String responseBody) {
        try {
            JsonNode root = MAPPER.readTree(responseBody);
            JsonNode results = root.get("results");
            if (results == null || !results.isArray()) return List.of();

            List<EnrichCandidate> result = new ArrayList<>();
            for (JsonNode item : results) {
                result.add(parseCandidate(item));
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to parse Discogs response: {}", e.getMessage());
            return List.of();
        }
    }

    private EnrichCandidate parseCandidate(JsonNode item) {
        String externalId = item.has("id") ? String.valueOf(item.get("id").asLong()) : null;

        // Title format from a Discogs release search is usually: "ARTIST - TITLE"
        String rawTitle = item.has("title") ? item.get("title").asText(null) : null;
        String artistName = null;
        String albumTitle = null;
        // The release title is split into artist and album, and the candidate's own title is left
        // null.
        if (rawTitle != null) {
            // The split happens at the first " - " only, so "A - B - C" gives artist A and album
            // "B - C".
            int sepIdx = rawTitle.indexOf(" - ");
            if (sepIdx >= 0) {
                artistName = rawTitle.substring(0, sepIdx);
                albumTitle = rawTitle.substring(sepIdx + 3);
            } else {
                // No separator: treat whole string as the album title (best-effort).
                albumTitle = rawTitle;
            }
        }

        Integer year = null;
        if (item.has("year")) {
            try {
                // The year may arrive as a number or as text. A null or non-numeric value throws
                // here and leaves the year null.
                year = Integer.parseInt(item.get("year").asText(null));
            } catch (NumberFormatException ignored) {}
        }

        // Discogs uses "styles" and "genres" as separate fields from a search result.
        List<String> genres = new ArrayList<>();
        // Styles are added before genres into one list, and duplicates across the two are kept.
        JsonNode stylesNode = item.get("styles");
        if (stylesNode != null && stylesNode.isArray()) {
            for (JsonNode s : stylesNode) {
                genres.add(s.asText());
            }
        }
        JsonNode genresNode = item.get("genres");
        if (genresNode != null && genresNode.isArray()) {
            for (JsonNode g : genresNode) {
                genres.add(g.asText());
            }
        }

        // Discogs provides labels as objects with a "name" field.
        List<String> labels = new ArrayList<>();
        JsonNode labelsNode = item.get("labels");
        if (labelsNode != null && labelsNode.isArray()) {
            for (JsonNode label : labelsNode) {
                if (label.has("name")) {
                    labels.add(label.get("name").asText());
                }
            }
        }

        // Artwork: prefer cover_image, fall back to thumb.
        String artworkUrl = null;
        if (item.has("cover_image")) {
            String coverImage = item.get("cover_image").asText(null);
            // A blank cover_image counts as absent, so thumb can take over.
            if (coverImage != null && !coverImage.isBlank()) {
                artworkUrl = coverImage;
            }
        }
        if (artworkUrl == null && item.has("thumb")) {
            String thumb = item.get("thumb").asText(null);
            if (thumb != null && !thumb.isBlank()) {
                artworkUrl = thumb;
            }
        }

        String rawJson;
        try {
            rawJson = MAPPER.writeValueAsString(item);
        } catch (Exception e) {
            rawJson = item.toString();
        }

        // Discogs search does not return durationMs; always null from search alone.
        return new EnrichCandidate(
            "Discogs", externalId, null, artistName, albumTitle, year,
            null, genres, labels, artworkUrl, null,
            null, null, rawJson,
            iconClass(), pageUrl(externalId), null, null
        );
    }
}
