/*
 * Looks up a track on TheAudioDB's track search by artist and title and turns each JSON item
 * returned into an EnrichCandidate. search builds a cache key from artist and title and returns
 * the cached list when one is present. Otherwise it builds the URL, fetches, parses and stores the
 * result, even when the list is empty. Failures that CatalogSaturation lets through are logged and
 * give an empty list. clearCacheForTrack rebuilds the same key to drop that one entry.
 */
package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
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

public class TheAudioDbSource implements EnrichSource {
    private static final Logger log = LoggerFactory.getLogger(TheAudioDbSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final String baseUrl;
    private final String apiKey;
    private final HttpClient httpClient;
    private final EnrichCache cache;

    public TheAudioDbSource() {
        this("https://www.theaudiodb.com/api/v1/json", "123", EnrichHttpClients.noRetry(), new EnrichCache());
    }

    public TheAudioDbSource(String baseUrl, String apiKey, HttpClient httpClient, EnrichCache cache) {
        this.baseUrl = baseUrl;
        // A null key falls back to the same default that the no-argument constructor passes.
        this.apiKey = apiKey != null ? apiKey : "123";
        this.httpClient = httpClient;
        this.cache = cache;
    }

    @Override public String name() { return "TheAudioDB"; }
    @Override public String iconClass() { return "/static/icons/catalogs/theaudiodb.svg"; }

    @Override
    public int clearCacheForTrack(Track track) {
        String artist = track.artist() != null ? track.artist().name() : "";
        String title  = track.title()  != null ? track.title()        : "";
        // The key must be built exactly as in search, or the entry is never found; the result is 1
        // when an entry was deleted and 0 otherwise.
        return cache.deleteEntry(cache.keyFor("TheAudioDB:" + artist + ":" + title)) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        String artist = track.artist() != null ? track.artist().name() : "";
        String title  = track.title() != null ? track.title() : "";
        // A missing artist or title becomes an empty string, so a track with neither maps to the
        // key "TheAudioDB::".
        String cacheKey = cache.keyFor("TheAudioDB:" + artist + ":" + title);

        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) return cached.get();

        String url = buildUrl(artist, title);
        // The raw title, which may be null, is passed only for log messages.
        List<EnrichCandidate> candidates = fetch(url, track.title());
        cache.put(cacheKey, candidates);
        return candidates;
    }

    private String buildUrl(String artist, String title) {
        String encodedArtist = URLEncoder.encode(artist, StandardCharsets.UTF_8);
        String encodedTitle  = URLEncoder.encode(title,  StandardCharsets.UTF_8);
        // URLEncoder uses form encoding, so spaces become '+': the artist "Daft Punk" gives
        // s=Daft+Punk.
        return baseUrl + "/" + apiKey + "/searchtrack.php?s=" + encodedArtist + "&t=" + encodedTitle;
    }

    private List<EnrichCandidate> fetch(String url, String trackTitle) {
        try {
            HttpGet request = new HttpGet(url);
            String body = httpClient.execute(request, response -> {
                // The status and Retry-After value reach CatalogSaturation before the 200 check,
                // so it can throw ahead of the generic non-200 branch.
                CatalogSaturation.throwIfSaturated(settingsId(), response.getCode(),
                        retryAfter(response));
                int statusCode = response.getCode();
                if (statusCode != 200) {
                    log.warn("TheAudioDB returned HTTP {} for track {}", statusCode, trackTitle);
                    // An empty body tells the caller that the status was not 200, and the caller
                    // maps it to an empty list.
                    return "";
                }
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            });
            if (body.isEmpty()) return List.of();
            return parseCandidates(body);
        } catch (Exception e) {
            // CatalogSaturation.rethrow sees the exception first, and only when it returns does
            // the failure become a logged empty list.
            CatalogSaturation.rethrow(e);
            log.warn("TheAudioDB search failed for track {}: {}", trackTitle, e.getMessage());
            return List.of();
        }
    }

    private static String retryAfter(ClassicHttpResponse response) {
        Header h = response.getFirstHeader("Retry-After");
        // Null when the response has no Retry-After header.
        return h != null ? h.getValue() : null;
    }

    private List<EnrichCandidate> parseCandidates(String responseBody) {
        try {
            JsonNode root = MAPPER.readTree(responseBody);
            JsonNode trackArray = root.get("track");
            // A missing or null "track" array means no match
            if (trackArray == null || trackArray.isNull() || !trackArray.isArray()) return List.of();
            List<EnrichCandidate> result = new ArrayList<>();
            for (JsonNode item : trackArray) {
                // Each array element gives one candidate, in order, and an exception on any item
                // drops the whole list through the catch below.
                result.add(parseCandidate(item));
            }
            return result;
        } catch (Exception e) {
            log.warn("Failed to parse TheAudioDB response: {}", e.getMessage());
            return List.of();
        }
    }

    private EnrichCandidate parseCandidate(JsonNode item) {
        String externalId  = textOrNull(item, "idTrack");
        String title       = textOrNull(item, "strTrack");
        String artist      = textOrNull(item, "strArtist");
        String album       = textOrNull(item, "strAlbum");
        String mood        = textOrNull(item, "strMood");
        String theme       = textOrNull(item, "strTheme");
        String artworkUrl  = textOrNull(item, "strTrackThumb");

        Long durationMs = null;
        String durationRaw = textOrNull(item, "intDuration");
        if (durationRaw != null) {
            try {
                // intDuration is stored as-is in durationMs with no unit conversion, and text that
                // is not a number leaves it null.
                durationMs = Long.parseLong(durationRaw);
            } catch (NumberFormatException ignored) {
                // malformed duration — leave null
            }
        }

        String genreRaw = textOrNull(item, "strGenre");
        // strGenre holds a single string, so it is wrapped in a one-element list, or an empty list
        // when absent.
        List<String> genres = genreRaw != null ? List.of(genreRaw) : List.of();

        String rawJson;
        try {
            rawJson = MAPPER.writeValueAsString(item);
        } catch (Exception e) {
            // If Jackson cannot serialize the node, its own toString text is kept as the raw JSON
            // instead.
            rawJson = item.toString();
        }

        // The arguments are positional, and the nulls and empty list fill the fields this source
        // does not supply.
        return new EnrichCandidate(
                "TheAudioDB",
                externalId,
                title,
                artist,
                album,
                null,
                durationMs,
                genres,
                List.of(),
                artworkUrl,
                null,
                mood,
                theme,
                rawJson,
                iconClass(),
                null,
                null,
                null
        );
    }

    private static String textOrNull(JsonNode node, String field) {
        JsonNode n = node.get(field);
        if (n == null || n.isNull()) return null;
        String v = n.asText(null);
        // Blank text counts as absent, so both "" and "  " give null, the same as a missing or
        // JSON-null field.
        return (v == null || v.isBlank()) ? null : v;
    }
}
