/*
 * Looks up recording candidates for a track on a MusicBrainz-compatible search endpoint and turns
 * the JSON answer into EnrichCandidates. search checks EnrichCache first, then builds a quoted
 * Lucene query from the stripped title and artist. A 200 answer is parsed and cached.
 * CatalogSaturation checks every status and Retry-After header, and its rethrow lets a saturation
 * escape the catch-all. Other errors log and return an uncached empty list. parse reads each
 * recording, using its first release for the album and a fallback date.
 */
package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.model.Track;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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
 * Enrichment source backed by the MusicBrainz web service recording search
 * ({@code GET <baseUrl>/recording?query=…&fmt=json}). MusicBrainz asks every client to identify
 * itself with a contact in the {@code User-Agent}; the configured contact goes there. Answers,
 * including empty ones, are cached per artist and title; failed requests are not.
 */
public class MusicBrainzSource implements EnrichSource {
    private static final Logger log = LoggerFactory.getLogger(MusicBrainzSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    private static final String RECORDING_PAGE_URL = "https://musicbrainz.org/recording/";
    /**
     * Sent as the query's limit, so at most 10 recordings come back per search.
     */
    private static final int LIMIT = 10;

    private final HttpClient httpClient;
    private final String baseUrl;
    private final String contact;
    private final EnrichCache cache;

    /**
     * @param contact the e-mail or URL sent in the User-Agent, {@code null} when not configured
     */
    public MusicBrainzSource(HttpClient httpClient, String baseUrl, String contact, EnrichCache cache) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.contact = contact;
        this.cache = cache;
    }

    @Override public String name() { return "MusicBrainz"; }
    @Override public String iconClass() { return "/static/icons/catalogs/musicbrainz.svg"; }

    @Override
    public String pageUrl(String externalId) {
        // The recording id is appended to the public recording page address; a blank id gives no
        // link.
        return externalId == null || externalId.isBlank() ? null : RECORDING_PAGE_URL + externalId;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        // Uses the same key as search, so a cleared track is queried again next time.
        return cache.deleteEntry(cacheKey(track)) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        String title = track.title() != null ? track.title().strip() : "";
        // Without a title there is nothing to look a recording up by.
        if (title.isEmpty()) {
            return List.of();
        }
        String artist = track.artist() != null && track.artist().name() != null ? track.artist().name().strip() : "";
        String key = cacheKey(track);
        // A cached empty list also counts as a hit, so a known miss is not asked again.
        Optional<List<EnrichCandidate>> cached = cache.get(key);
        if (cached.isPresent()) {
            return cached.get();
        }
        // For title Song "X" and artist A, the query is recording:"Song \"X\"" AND artist:"A",
        // then URL-encoded.
        String query = "recording:" + quote(title) + (artist.isEmpty() ? "" : " AND artist:" + quote(artist));
        String url = baseUrl + "/recording?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&fmt=json&limit=" + LIMIT;
        try {
            HttpGet request = new HttpGet(url);
            request.setHeader("Accept", "application/json");
            // Becomes "diggo-app/0.1 ( contact )" when a contact is configured, else just
            // "diggo-app/0.1".
            request.setHeader("User-Agent", "diggo-app/0.1"
                    + (contact != null && !contact.isBlank() ? " ( " + contact.strip() + " )" : ""));
            String body = httpClient.execute(request, response -> {
                // MusicBrainz answers 503 when its rate limit is exceeded: a saturation, not a miss.
                CatalogSaturation.throwIfSaturated(settingsId(), response.getCode(), header(response.getFirstHeader("Retry-After")));
                // Runs after the saturation check; any other non-200 answer yields null, which
                // search returns as an uncached empty list.
                if (response.getCode() != 200) {
                    log.warn("MusicBrainz search returned HTTP {} for track {}", response.getCode(), track.title());
                    return null;
                }
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            });
            if (body == null) {
                return List.of();
            }
            List<EnrichCandidate> candidates = parse(body);
            // Only successfully parsed answers are cached, including empty ones.
            cache.put(key, candidates);
            return candidates;
        } catch (Exception e) {
            // Must run first so a saturation propagates; parse errors and I/O failures fall
            // through to the warning.
            CatalogSaturation.rethrow(e);
            log.warn("MusicBrainz search failed for track {}: {}", track.title(), e.getMessage());
            return List.of();
        }
    }

    /** One candidate per recording, in the service's (score) order. */
    List<EnrichCandidate> parse(String body) throws Exception {
        JsonNode recordings = MAPPER.readTree(body).path("recordings");
        if (!recordings.isArray()) {
            return List.of();
        }
        List<EnrichCandidate> result = new ArrayList<>();
        for (JsonNode recording : recordings) {
            String id = text(recording, "id");
            // path(0) on a missing or empty releases array gives a missing node, for which text
            // returns null.
            JsonNode release = recording.path("releases").path(0);
            String date = text(recording, "first-release-date");
            if (date == null) {
                date = text(release, "date");
            }
            // Kept only when numeric, so a missing or null length stays null.
            Long length = recording.path("length").isNumber() ? recording.path("length").asLong() : null;
            List<String> genres = new ArrayList<>();
            for (JsonNode tag : recording.path("tags")) {
                String name = text(tag, "name");
                if (name != null) {
                    genres.add(name);
                }
            }
            // Carries the raw recording JSON and the page link; tempo and key are left null.
            result.add(new EnrichCandidate(
                    name(),
                    id,
                    text(recording, "title"),
                    artistCredit(recording.path("artist-credit")),
                    text(release, "title"),
                    year(date),
                    length,
                    genres,
                    List.of(),
                    null,
                    null,
                    null,
                    null,
                    recording.toString(),
                    iconClass(),
                    pageUrl(id),
                    null,
                    null));
        }
        return result;
    }

    /** The credited artists joined as MusicBrainz shows them ("A feat. B"). */
    private static String artistCredit(JsonNode credits) {
        // Credits are joined with their join phrases: [{name "A", joinphrase " feat. "}, {name
        // "B"}] gives "A feat. B". The credited name is preferred over the artist's own name.
        StringBuilder out = new StringBuilder();
        for (JsonNode credit : credits) {
            String name = text(credit, "name");
            if (name == null) {
                name = text(credit.path("artist"), "name");
            }
            if (name != null) {
                out.append(name);
            }
            String join = credit.path("joinphrase").asString("");
            out.append(join);
        }
        String joined = out.toString().strip();
        return joined.isEmpty() ? null : joined;
    }

    /** The year of a {@code YYYY[-MM[-DD]]} date, or {@code null}. */
    private static Integer year(String date) {
        // "1999-05-01" and "1999" both give 1999; fewer than 4 characters or a non-numeric start
        // give null.
        if (date == null || date.length() < 4) {
            return null;
        }
        try {
            return Integer.parseInt(date.substring(0, 4));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String cacheKey(Track track) {
        String artist = track.artist() != null && track.artist().name() != null ? track.artist().name() : "";
        String title = track.title() != null ? track.title() : "";
        // Built from the unstripped artist and title, so values differing only in surrounding
        // spaces get separate entries although their queries match.
        return cache.keyFor("MusicBrainz:" + artist + ":" + title);
    }

    /** A Lucene phrase with its quotes and backslashes escaped. */
    private static String quote(String value) {
        // Backslashes are escaped before quotes, so the quote escapes are not doubled: a"b becomes
        // "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // Absent, JSON null and blank values all read as null.
        if (v == null || v.isNull()) {
            return null;
        }
        String s = v.asString(null);
        return s == null || s.isBlank() ? null : s;
    }

    private static String header(Header h) {
        return h != null ? h.getValue() : null;
    }
}
