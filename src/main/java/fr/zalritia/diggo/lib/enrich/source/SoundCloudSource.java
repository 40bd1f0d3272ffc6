/*
 * Searches a SoundCloud tracks API for candidates that match a track, using an OAuth token from
 * SoundCloudTokenProvider and caching each parsed result list by query. search checks credentials
 * and the cache, then doSearch builds the request, retries once after a 401, lets
 * CatalogSaturation react to the status, and turns a 200 body into EnrichCandidate values through
 * parseCandidates and parseCandidate. buildQuery is shared by search and clearCacheForTrack, so
 * both derive the same cache key. Most other failures end as a logged warning and an empty list.
 */
package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.download.soundcloud.SoundcloudUrlSupport;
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

public class SoundCloudSource implements EnrichSource {

    private static final Logger log = LoggerFactory.getLogger(SoundCloudSource.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final HttpClient httpClient;
    private final String apiBaseUrl;
    private final SoundCloudTokenProvider tokenProvider;
    private final EnrichCache cache;
    /** Log the missing-credentials message at most once. */
    private final AtomicBoolean warnedMissingCredentials = new AtomicBoolean(false);

    public SoundCloudSource(HttpClient httpClient, String apiBaseUrl,
            SoundCloudTokenProvider tokenProvider, EnrichCache cache) {
        this.httpClient = httpClient;
        this.apiBaseUrl = apiBaseUrl;
        this.tokenProvider = tokenProvider;
        this.cache = cache;
    }

    @Override
    public String name() {
        return "SoundCloud";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-soundcloud";
    }

    @Override
    public String iconColor() {
        return "#FF5500";
    }

    @Override
    public String pageUrl(String externalId) {
        // Only absolute http(s) URLs can be used as a page link
        if (externalId == null || externalId.isBlank()) return null;
        // A bare numeric id never passes this check, so parseCandidate gets null here when a track
        // has no permalink.
        if (!externalId.startsWith("http://") && !externalId.startsWith("https://")) return null;
        return externalId;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        // The key must be built exactly as in search, from the same "soundcloud:" prefix and
        // buildQuery result, or the entry will not be found; returns 1 when an entry was removed,
        // else 0.
        return cache.deleteEntry(cache.keyFor("soundcloud:" + buildQuery(track))) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        // Credentials are checked before the cache, so without them even cached results are not
        // returned.
        if (!tokenProvider.hasCredentials()) {
            if (warnedMissingCredentials.compareAndSet(false, true)) {
                log.debug("SoundCloud credentials not configured; skipping SoundCloud search. "
                        + "Requires Artist Pro API access — set credentials.soundcloudClientId "
                        + "and credentials.soundcloudClientSecret, then enable soundcloud in enrich.sources.");
            }
            return List.of();
        }

        String query = buildQuery(track);
        String cacheKey = cache.keyFor("soundcloud:" + query);
        // A hit can be an empty list, because empty 200 results are cached too.
        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) {
            return cached.get();
        }

        try {
            return doSearch(track, query, cacheKey, false);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            log.warn("SoundCloud search interrupted for track {}", track.title());
            return List.of();
        } catch (Exception e) {
            // Exceptions go through CatalogSaturation.rethrow first, so any it rethrows escape
            // instead of becoming an empty list.
            CatalogSaturation.rethrow(e);
            log.warn("SoundCloud search failed for track {}: {}", track.title(), e.getMessage());
            return List.of();
        }
    }

    private List<EnrichCandidate> doSearch(Track track, String query, String cacheKey, boolean isRetry)
            throws Exception {
        // This call may fetch a new token; if it fails, the exception skips the inner handler and
        // reaches the catch in search.
        String token = tokenProvider.getToken();
        String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
        // The query is form-encoded as UTF-8, so "Artist Bones in the Desert" becomes
        // "Artist+Bones+in+the+Desert".
        String url = apiBaseUrl + "/tracks"
                + "?q=" + encodedQuery
                + "&limit=10"
                + "&linked_partitioning=true"
                + "&access=playable";

        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", "application/json; charset=utf-8");
        request.setHeader("Authorization", "OAuth " + token);

        try {
            return httpClient.execute(request, response -> {
                int statusCode = response.getCode();

                // Only the first attempt retries: the token is dropped and doSearch runs again
                // with isRetry true. A second 401 falls through to the non-200 branch, so there is
                // at most one extra request.
                if (statusCode == 401 && !isRetry) {
                    try {
                        tokenProvider.invalidateToken();
                        return doSearch(track, query, cacheKey, true);
                    } catch (Exception e) {
                        CatalogSaturation.rethrow(e);
                        log.warn("SoundCloud token refresh failed: {}", e.getMessage());
                        return List.of();
                    }
                }

                // This runs before the 200 check, so a saturation status is handled by
                // CatalogSaturation rather than just logged.
                CatalogSaturation.throwIfSaturated(settingsId(), statusCode, retryAfter(response));
                if (statusCode != 200) {
                    log.warn("SoundCloud search returned HTTP {} for track {}", statusCode, track.title());
                    return List.of();
                }

                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                List<EnrichCandidate> candidates = parseCandidates(responseBody);
                // Only 200 responses are cached, including empty lists and the empty list
                // parseCandidates returns on malformed JSON; other statuses are retried on the
                // next search.
                cache.put(cacheKey, candidates);
                return candidates;
            });
        } catch (Exception e) {
            // This catches errors raised inside the response handler, such as I/O while reading
            // the body.
            CatalogSaturation.rethrow(e);
            log.warn("SoundCloud search failed for track {}: {}", track.title(), e.getMessage());
            return List.of();
        }
    }

    String buildQuery(Track track) {
        String artist = track.artist() != null ? track.artist().name() : "";
        String rawTitle = track.title() != null ? track.title() : "";
        // Strip version info after the first opening parenthesis or bracket, e.g.
        // "Bones in the Desert (Patchworks Remix)" → "Bones in the Desert"
        String title = rawTitle.replaceAll("\\s*[\\(\\[].*", "").trim();
        // For example, artist "Artist" and title "Song [VIP]" give "Artist Song".
        if (artist.isBlank()) return title;
        if (title.isBlank()) return artist;
        return artist + " " + title;
    }

    private static String retryAfter(ClassicHttpResponse response) {
        Header header = response.getFirstHeader("Retry-After");
        // The raw header value is passed on unparsed; null means the header was absent.
        return header != null ? header.getValue() : null;
    }

    List<EnrichCandidate> parseCandidates(String body) {
        try {
            JsonNode root = MAPPER.readTree(body);
            // Use the root itself when it is an array, otherwise unwrap the "collection" array
            JsonNode items = root.isArray() ? root : root.path("collection");
            // A body with no "collection" field yields a missing node, which is not an array, so
            // the result is empty.
            if (!items.isArray()) {
                return List.of();
            }
            List<EnrichCandidate> result = new ArrayList<>();
            for (JsonNode item : items) {
                // Each item becomes a candidate, even one with no title or id.
                result.add(parseCandidate(item));
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to parse SoundCloud response: {}", e.getMessage());
            return List.of();
        }
    }

    private EnrichCandidate parseCandidate(JsonNode item) {
        String id = item.has("id") && !item.get("id").isNull()
                ? String.valueOf(item.get("id").asLong())
                : null;

        String title = textOrNull(item, "title");

        // SoundCloud wraps the uploader inside "user"
        String artist = null;
        JsonNode user = item.path("user");
        if (!user.isMissingNode() && !user.isNull()) {
            artist = textOrNull(user, "full_name");
            // A blank full_name counts as missing, so the username is used instead.
            if (artist == null || artist.isBlank()) {
                artist = textOrNull(user, "username");
            }
        }

        // Duration is taken as milliseconds without conversion
        Long durationMs = null;
        // duration_ms wins when both fields are present.
        if (item.has("duration_ms") && !item.get("duration_ms").isNull()) {
            durationMs = item.get("duration_ms").asLong();
        } else if (item.has("duration") && !item.get("duration").isNull()) {
            durationMs = item.get("duration").asLong();
        }

        // Year: prefer release_date, fall back to created_at
        Integer year = yearFromDate(textOrNull(item, "release_date"));
        if (year == null) {
            // Only the first four characters are read, so "2019-04-12T10:00:00Z" gives 2019.
            year = yearFromDate(textOrNull(item, "created_at"));
        }

        // SoundCloud has a single "genre" string per track
        String genre = textOrNull(item, "genre");
        List<String> genres = (genre != null && !genre.isBlank()) ? List.of(genre.trim()) : List.of();

        // Label: "label_name" on the track level, camelCase as fallback
        String label = textOrNull(item, "label_name");
        if (label == null || label.isBlank()) {
            // A blank snake_case value also triggers the camelCase lookup.
            label = textOrNull(item, "labelName");
        }
        List<String> labels = (label != null && !label.isBlank()) ? List.of(label.trim()) : List.of();

        // Always upgrade the artwork to the high-res variant when available.
        String artworkUrl = normalizeArtworkUrl(textOrNull(item, "artwork_url"));
        if (artworkUrl == null) {
            // Falls back to the camelCase field only when the snake_case one is absent or blank.
            artworkUrl = normalizeArtworkUrl(textOrNull(item, "artworkUrl"));
        }

        String permalinkUrl = textOrNull(item, "permalink_url");
        if (permalinkUrl == null) {
            permalinkUrl = textOrNull(item, "permalinkUrl");
        }
        // A permalink wins over the id, and the same value feeds both the preview route and the
        // page link.
        String pageUrl = permalinkUrl != null ? permalinkUrl : pageUrl(id);
        String rawJson;
        try {
            rawJson = MAPPER.writeValueAsString(item);
        } catch (Exception e) {
            // Falls back to the node's own text form if serialization throws.
            rawJson = item.toString();
        }

        // The arguments are positional; the null entries are fields this source does not fill.
        return new EnrichCandidate(
                "SoundCloud", id,
                title, artist, null,
                year, durationMs, genres, labels,
                artworkUrl, SoundcloudUrlSupport.previewRoute(pageUrl),
                null, null, rawJson,
                iconClass(), pageUrl, null, null);
    }

    /**
     * Upgrades artwork URLs with the {@code -large} size suffix to the {@code -t500x500} variant.
     */
    static String normalizeArtworkUrl(String url) {
        if (url == null || url.isBlank()) return null;
        // Every "-large" in the URL is replaced, so "…/artworks-abc-large.jpg" becomes
        // "…/artworks-abc-t500x500.jpg".
        return url.replace("-large", "-t500x500");
    }

    private static Integer yearFromDate(String date) {
        // The length guard keeps substring in range; a prefix such as "20a1" fails to parse and
        // gives null.
        if (date == null || date.length() < 4) return null;
        try {
            return Integer.parseInt(date.substring(0, 4));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String textOrNull(JsonNode node, String field) {
        // Missing fields and JSON nulls both yield null.
        return node.has(field) && !node.get(field).isNull() ? node.get(field).asText(null) : null;
    }
}
