package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * {@link EnrichSource} backed by the Spotify Web API track search ({@code GET /v1/search}).
 * Tokens come from a {@link SpotifyTokenProvider}; an HTTP 401 renews the token and retries once.
 * <p>
 * Failures are logged and yield an empty list, except catalog saturation which is rethrown
 * through {@link CatalogSaturation}. Answers are cached in {@link EnrichCache}, keyed by the
 * field-filtered query.
 */
public class SpotifySource implements EnrichSource {

    private static final Logger log = LoggerFactory.getLogger(SpotifySource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private static final String TRACK_PAGE = "https://open.spotify.com/track/";
    private static final int LIMIT = 10;

    private final HttpClient httpClient;
    private final String apiBaseUrl;
    private final SpotifyTokenProvider tokens;
    private final EnrichCache cache;

    public SpotifySource(HttpClient httpClient, String apiBaseUrl, SpotifyTokenProvider tokens, EnrichCache cache) {
        this.httpClient = httpClient;
        this.apiBaseUrl = apiBaseUrl.endsWith("/") ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1) : apiBaseUrl;
        this.tokens = tokens;
        this.cache = cache;
    }

    @Override
    public String name() {
        return "Spotify";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-spotify";
    }

    @Override
    public String iconColor() {
        return "#1DB954";
    }

    @Override
    public String pageUrl(String externalId) {
        if (externalId == null || externalId.isBlank()) return null;
        return TRACK_PAGE + externalId;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        return cache.deleteEntry(cache.keyFor(cacheKeyQuery(buildQuery(track)))) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        DiggoLog.enter(log, "search", "title", track.title(), "artist", artistOf(track));
        String query = buildQuery(track);
        if (query.isBlank()) {
            DiggoLog.exit(log, "search", "nothing to search");
            return List.of();
        }
        String cacheKey = cache.keyFor(cacheKeyQuery(query));
        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) {
            DiggoLog.exit(log, "search", "cached, hits=" + cached.get().size());
            return cached.get();
        }
        try {
            List<EnrichCandidate> candidates = executeSearch(query);
            String fulltext = buildFulltextQuery(track);
            // The field filters are strict; a plain "artist title" search is the fallback.
            if (candidates.isEmpty() && !fulltext.isBlank() && !fulltext.equals(query)) {
                candidates = executeSearch(fulltext);
            }
            cache.put(cacheKey, candidates);
            DiggoLog.exit(log, "search", "hits=" + candidates.size());
            return candidates;
        } catch (Exception e) {
            DiggoLog.exit(log, "search", "error");
            CatalogSaturation.rethrow(e);
            log.warn("Spotify search failed for track {}: {}", track.title(), e.getMessage());
            return List.of();
        }
    }

    private List<EnrichCandidate> executeSearch(String query) throws IOException {
        Answer answer = get(query, tokens.getToken());
        if (answer.status() == 401) {
            log.debug("Spotify search: HTTP 401, renewing the token");
            tokens.invalidateToken();
            answer = get(query, tokens.getToken());
        }
        CatalogSaturation.throwIfSaturated(settingsId(), answer.status(), answer.retryAfter());
        if (answer.status() != 200) {
            log.warn("Spotify returned HTTP {} for query '{}'", answer.status(), query);
            return List.of();
        }
        return parseCandidates(answer.body());
    }

    private Answer get(String query, String token) throws IOException {
        String url = apiBaseUrl + "/v1/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&type=track&limit=" + LIMIT;
        HttpGet request = new HttpGet(url);
        request.setHeader("Authorization", "Bearer " + token);
        request.setHeader("Accept", "application/json");
        return httpClient.execute(request, response -> {
            Header retryAfter = response.getFirstHeader("Retry-After");
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Answer(response.getCode(), body, retryAfter == null ? null : retryAfter.getValue());
        });
    }

    /** {@code artist:"X" track:"Y"}, the title cut before any bracketed version text. */
    String buildQuery(Track track) {
        String artist = artistOf(track);
        String title = titleOf(track);
        StringJoiner q = new StringJoiner(" ");
        if (!artist.isEmpty()) q.add("artist:\"" + artist + "\"");
        if (!title.isEmpty()) q.add("track:\"" + title + "\"");
        return q.toString();
    }

    String buildFulltextQuery(Track track) {
        return (artistOf(track) + " " + titleOf(track)).strip();
    }

    private static String cacheKeyQuery(String query) {
        return "spotify:" + query;
    }

    private static String artistOf(Track track) {
        return track.artist() != null && track.artist().name() != null
                ? track.artist().name().replace("\"", "").trim() : "";
    }

    private static String titleOf(Track track) {
        String raw = track.title() != null ? track.title() : "";
        return raw.replaceAll("\\s*[\\(\\[].*", "").trim().replace("\"", "");
    }

    List<EnrichCandidate> parseCandidates(String body) {
        try {
            JsonNode items = MAPPER.readTree(body).path("tracks").path("items");
            if (!items.isArray()) return List.of();
            List<EnrichCandidate> result = new ArrayList<>();
            for (JsonNode item : items) {
                String title = text(item, "name");
                if (title == null || title.isBlank()) continue;
                result.add(candidate(item, title));
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to parse Spotify response: {}", e.getMessage());
            return List.of();
        }
    }

    private EnrichCandidate candidate(JsonNode item, String title) {
        String id = text(item, "id");
        StringJoiner artists = new StringJoiner(", ");
        for (JsonNode artist : item.path("artists")) {
            String name = text(artist, "name");
            if (name != null && !name.isBlank()) artists.add(name);
        }
        JsonNode album = item.path("album");
        Integer year = null;
        String releaseDate = text(album, "release_date");
        if (releaseDate != null && releaseDate.length() >= 4) {
            try {
                year = Integer.parseInt(releaseDate.substring(0, 4));
            } catch (NumberFormatException ignored) {
                // No year then.
            }
        }
        Long durationMs = item.hasNonNull("duration_ms") ? item.get("duration_ms").asLong() : null;
        return new EnrichCandidate(
                "Spotify", id, title, artists.length() == 0 ? null : artists.toString(),
                text(album, "name"), year, durationMs, List.of(), List.of(),
                largestImage(album.path("images")), text(item, "preview_url"),
                null, null, item.toString(),
                iconClass(), pageUrl(id), null, null);
    }

    private static String largestImage(JsonNode images) {
        String best = null;
        long bestWidth = -1;
        for (JsonNode image : images) {
            String url = text(image, "url");
            if (url == null) continue;
            long width = image.path("width").asLong(0);
            if (width > bestWidth) {
                best = url;
                bestWidth = width;
            }
        }
        return best;
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return v == null || v.isNull() ? null : v.asString();
    }

    private record Answer(int status, String body, String retryAfter) {
    }
}
