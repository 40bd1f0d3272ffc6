package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.download.soundcloud.SoundcloudUrlSupport;
import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Credential-free enrichment source backed by a {@link SoundcloudSearchClient} track search.
 * It shares the {@code soundcloud} saturation settings id with {@link SoundCloudSource}.
 */
public final class SoundcloudWebSource implements EnrichSource {

    /**
     * Uses the same "SoundCloud" name and icon as SoundCloudSource but a separate cache prefix,
     * "soundcloud-web:".
     */
    private static final Logger log = LoggerFactory.getLogger(SoundcloudWebSource.class);

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /** Results requested per search. */
    private static final int RESULT_LIMIT = 10;

    private static final String SETTINGS_ID = "soundcloud";

    /**
     * {@code Artist - Title} with a spaced hyphen, en dash, or em dash; the artist part is
     * everything before the first dash.
     */
    private static final Pattern ARTIST_TITLE =
            Pattern.compile("^(.+?)\\s+[-–—]\\s+(.+)$");

    private final SoundcloudSearchClient client;
    private final EnrichCache cache;

    public SoundcloudWebSource(SoundcloudSearchClient client, EnrichCache cache) {
        this.client = Objects.requireNonNull(client);
        this.cache = Objects.requireNonNull(cache);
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
        return externalId != null && (externalId.startsWith("https://") || externalId.startsWith("http://"))
                ? externalId
                : null;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        // Only the version query's key is deleted, because search stores results under that key
        // even when the simplified query supplied them.
        String cacheKey = cacheKey(buildVersionQuery(track));
        return cache.deleteEntry(cacheKey) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        String versionQuery = buildVersionQuery(track);
        // A track with neither artist nor title is never searched or cached.
        if (versionQuery.isBlank()) return List.of();

        String cacheKey = cacheKey(versionQuery);
        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) return cached.get();

        Optional<List<EnrichCandidate>> found = query(versionQuery);
        // An empty Optional means the request failed, so nothing is cached; an empty list is a
        // valid answer that gets cached.
        if (found.isEmpty()) return List.of();
        List<EnrichCandidate> result = found.get();

        String simplified = buildSimplifiedQuery(track);
        // The fallback runs only when the version query found nothing and would send a different
        // query.
        if (result.isEmpty() && !simplified.isBlank() && !simplified.equals(versionQuery)) {
            found = query(simplified);
            if (found.isEmpty()) return List.of();
            result = found.get();
        }

        cache.put(cacheKey, result);
        return result;
    }

    private Optional<List<EnrichCandidate>> query(String query) {
        SoundcloudSearchClient.SearchResponse response;
        try {
            response = client.searchTracks(query, RESULT_LIMIT);
        } catch (IOException e) {
            log.warn("SoundCloud search failed for '{}': {}", query, e.toString());
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }

        // A saturation status makes throwIfSaturated throw here, and the exception is not caught
        // in this class.
        CatalogSaturation.throwIfSaturated(SETTINGS_ID, response.status(), response.retryAfter());
        if (response.status() != 200) {
            log.warn("SoundCloud search returned HTTP {} for '{}'", response.status(), query);
            return Optional.empty();
        }
        return parse(response.body());
    }

    /**
     * Splits an {@code Artist - Title} string: the text before the <em>first</em> dash becomes
     * the artist, everything after it becomes the title. Handles hyphen, en dash, and em dash.
     *
     * @return a two-element array ({@code [artist, title]}), or {@code null} when no split applies
     */
    static String[] splitArtistTitle(String title) {
        if (title == null) return null;
        // The lazy group splits at the first spaced dash: "A - B - C" gives artist "A" and title
        // "B - C". An unspaced "A-B" does not match.
        Matcher m = ARTIST_TITLE.matcher(title.strip());
        if (!m.matches()) return null;
        String artist = m.group(1).strip();
        String rest = m.group(2).strip();
        if (artist.isEmpty() || rest.isEmpty()) return null;
        return new String[]{artist, rest};
    }

    private static String cacheKeyPrefix() {
        return "soundcloud-web:";
    }

    private String cacheKey(String query) {
        return cache.keyFor(cacheKeyPrefix() + query);
    }

    // ── Query building & parsing ──────────────

    /**
     * Version-preserving query: artist + the title with only the bracket <em>glyphs</em>
     * stripped — the version text ("Extended Mix") stays as a genuine search term.
     */
    static String buildVersionQuery(Track track) {
        String title = track.title() != null ? track.title() : "";
        // Brackets become spaces so "Song (Extended Mix)" yields "Song Extended Mix" once the
        // spaces are collapsed.
        String withVersion = title.replaceAll("[\\(\\)\\[\\]\\{\\}]", " ");
        return join(artistOf(track), withVersion.replaceAll("\\s+", " ").trim());
    }

    /**
     * Base-title query: artist + everything before the first opening parenthesis or bracket,
     * so a version-specific title ("Bones in the Desert (Patchworks Remix)") still matches
     * the bare track.
     */
    static String buildSimplifiedQuery(Track track) {
        String rawTitle = track.title() != null ? track.title() : "";
        // Only "(" and "[" start the cut; a "{" stays in the title.
        return join(artistOf(track), rawTitle.replaceAll("\\s*[\\(\\[].*", "").trim());
    }

    private static String artistOf(Track track) {
        return track.artist() != null ? track.artist().name() : "";
    }

    private static String join(String artist, String title) {
        if (artist.isBlank()) return title;
        if (title.isBlank()) return artist;
        return artist + " " + title;
    }

    private Optional<List<EnrichCandidate>> parse(String body) {
        try {
            JsonNode items = MAPPER.readTree(body).path("collection");
            // Unlike SoundCloudSource, a root that is a bare array is rejected here.
            if (!items.isArray()) return Optional.empty();
            List<EnrichCandidate> result = new ArrayList<>();
            for (JsonNode item : items) {
                String title = text(item, "title");
                // Items without a title are dropped, so the list can be shorter than the results
                // returned.
                if (title != null && !title.isBlank()) {
                    result.add(candidate(item, title.strip()));
                }
            }
            // The copy is immutable because it is both cached and returned.
            return Optional.of(List.copyOf(result));
        } catch (RuntimeException e) {
            log.warn("Failed to parse SoundCloud response: {}", e.getMessage());
            return Optional.empty();
        }
    }

    private EnrichCandidate candidate(JsonNode item, String title) {
        JsonNode publisher = item.path("publisher_metadata");
        JsonNode user = item.path("user");

        // Prefer the publisher artist, then the user's full name, then the username
        String artist = firstNonBlank(text(publisher, "artist"), text(user, "full_name"));
        if (artist == null) {
            artist = text(user, "username");
        }
        // An "Artist - Title" title overrides the artist found above
        String[] split = splitArtistTitle(title);
        if (split != null) {
            artist = split[0];
            title = split[1];
        }

        String album = firstNonBlank(text(publisher, "album_title"), text(publisher, "release_title"));
        Long durationMs = durationMs(item);
        Integer year = yearOf(text(item, "release_date"));
        if (year == null) {
            year = yearOf(text(item, "created_at"));
        }
        String genre = firstNonBlank(text(item, "genre"));
        String label = firstNonBlank(text(item, "label_name"));
        String permalink = text(item, "permalink_url");

        return new EnrichCandidate("SoundCloud",
                item.hasNonNull("id") ? String.valueOf(item.get("id").asLong()) : null,
                title, artist, album, year, durationMs,
                genre == null ? List.of() : List.of(genre),
                label == null ? List.of() : List.of(label),
                normalizeArtworkUrl(text(item, "artwork_url")),
                SoundcloudUrlSupport.previewRoute(permalink),
                null, null, item.toString(), iconClass(), permalink,
                null, null);
    }

    /** Full track length, preferring the full-duration hint over the preview-bounded one. */
    private static Long durationMs(JsonNode item) {
        // A value of 0, a missing field and a non-numeric field are all treated as unknown.
        long full = item.path("full_duration").asLong(0);
        if (full > 0) return full;
        long preview = item.path("duration").asLong(0);
        return preview > 0 ? preview : null;
    }

    /**
     * Upgrades SoundCloud artwork to the high-resolution variant by replacing the
     * {@code -large} size suffix with {@code -t500x500}.
     */
    static String normalizeArtworkUrl(String url) {
        return url == null || url.isBlank() ? null : url.replace("-large", "-t500x500");
    }

    private static Integer yearOf(String date) {
        if (date == null || date.length() < 4) return null;
        try {
            return Integer.parseInt(date.substring(0, 4));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.strip();
        }
        return null;
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText(null) : null;
    }
}
