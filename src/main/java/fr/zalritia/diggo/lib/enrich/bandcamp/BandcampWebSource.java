package fr.zalritia.diggo.lib.enrich.bandcamp;

import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.enrich.source.EnrichCache;
import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTagOptions;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTitles;
import fr.zalritia.diggo.provider.bandcamp.metadata.NormalizedTitle;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampChallengeException;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampPageClient;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampPageDetails;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampPageParser;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampSearchClient;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampSearchHit;
import fr.zalritia.diggo.provider.bandcamp.search.BandcampSearchParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * An {@link EnrichSource} backed by Bandcamp's public website search.
 *
 * <p>Queries a couple of progressively-simpler title variants, parses the
 * search results, and optionally enriches each hit with metadata scraped from
 * the item page itself. Saturation statuses are reported through
 * {@link CatalogSaturation}.
 *
 * <p>External IDs stored on returned candidates are full Bandcamp item URLs.
 *
 * <p>Genres are taken from the page tags; only the first tag is kept.
 */
public final class BandcampWebSource implements EnrichSource {

    private static final Logger log = LoggerFactory.getLogger(BandcampWebSource.class);
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();
    private static final String SETTINGS_ID = "bandcamp";
    private static final int RESULT_LIMIT = 10;
    private static final int PAGE_DETAIL_LIMIT = 5;
    private static final Pattern FEATURING =
            Pattern.compile("(?i)\\s+(?:feat\\.?|ft\\.?|featuring)\\s+.*$");
    private static final Pattern BRACKET = Pattern.compile("\\s*[\\(\\[].*$");
    private static final Pattern SPACED_DASH = Pattern.compile("\\s[-–—]\\s.*$");

    private final BandcampSearchClient search;
    private final BandcampPageClient pages;
    private final EnrichCache cache;
    private final Supplier<BandcampTagOptions> options;
    private final Duration pageDelay;

    public BandcampWebSource(BandcampSearchClient search, BandcampPageClient pages,
                             EnrichCache cache, Supplier<BandcampTagOptions> options,
                             Duration pageDelay) {
        this.search = Objects.requireNonNull(search);
        this.pages = Objects.requireNonNull(pages);
        this.cache = Objects.requireNonNull(cache);
        this.options = Objects.requireNonNull(options);
        this.pageDelay = Objects.requireNonNull(pageDelay);
    }

    @Override
    public String name() {
        return "Bandcamp";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-bandcamp";
    }

    @Override
    public String iconColor() {
        return "#1DA0C3";
    }

    @Override
    public String pageUrl(String externalId) {
        // Only absolute http(s) ids produce a page link. Anything else, including null, yields
        // null.
        return externalId != null && (externalId.startsWith("https://") || externalId.startsWith("http://"))
                ? externalId : null;
    }

    @Override
    public int clearCacheForTrack(Track track) {
        List<String> queries = queries(track);
        // Only the first query's key is ever written by search, so deleting that one entry clears
        // the whole cached result. It returns 0 when the title strips down to nothing.
        return !queries.isEmpty() && cache.deleteEntry(cacheKey(queries.get(0))) ? 1 : 0;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        List<String> queries = queries(track);
        if (queries.isEmpty()) {
            return List.of();
        }
        // The cache key always comes from the first, most specific query, even when the result
        // came from the title-only fallback. A hit therefore skips every network query.
        String cacheKey = cacheKey(queries.get(0));
        Optional<List<EnrichCandidate>> cached = cache.get(cacheKey);
        if (cached.isPresent()) {
            return cached.get();
        }
        List<BandcampSearchHit> hits = List.of();
        // Queries run in order and stop at the first one with hits. If every query returns empty,
        // the empty list from the last one is cached.
        for (String query : queries) {
            Optional<List<BandcampSearchHit>> found = query(query);
            if (found.isEmpty()) {
                // One failing query abandons the whole search, even if an earlier query succeeded
                // with no hits, so a transient error is never cached as "no results".
                return List.of(); // query failed: don't cache
            }
            hits = found.get();
            if (!hits.isEmpty()) {
                break;
            }
        }
        List<EnrichCandidate> result = candidates(hits);
        cache.put(cacheKey, result);
        return result;
    }

    /**
     * Runs a single query. Returns {@link Optional#empty()} on any failure
     * (network error, bot challenge, unexpected status) so the caller can
     * decide whether to cache the failure. An empty list in an {@code Optional}
     * is a genuine "no results" response and is safe to cache.
     */
    private Optional<List<BandcampSearchHit>> query(String query) {
        BandcampSearchClient.SearchResponse response;
        try {
            response = search.search(query);
        } catch (IOException e) {
            log.warn("Bandcamp search failed for '{}': {}", query, e.toString());
            return Optional.empty(); // do not cache
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
        // Saturation statuses are not treated as ordinary failures. The exception propagates out
        // of search, and nothing is cached.
        CatalogSaturation.throwIfSaturated(SETTINGS_ID, response.status(), response.retryAfter());
        if (response.status() != 200) {
            log.warn("Bandcamp search returned HTTP {} for '{}'", response.status(), query);
            return Optional.empty(); // do not cache
        }
        try {
            List<BandcampSearchHit> hits = BandcampSearchParser.parse(response.body());
            // subList is a view of the parsed list. Capping at RESULT_LIMIT (10) bounds both the
            // candidates and the page fetches that follow.
            return Optional.of(hits.size() > RESULT_LIMIT ? hits.subList(0, RESULT_LIMIT) : hits);
        } catch (BandcampChallengeException e) {
            log.warn("Bandcamp served its bot challenge for '{}': try again later", query);
            return Optional.empty(); // do not cache
        } catch (IOException e) {
            log.warn("Failed to parse Bandcamp response for '{}': {}", query, e.getMessage());
            return Optional.empty(); // do not cache
        }
    }

    /**
     * Builds metadata candidates, fetching item pages only for hits with a
     * supported Bandcamp URL, at most {@link #PAGE_DETAIL_LIMIT} of them, and
     * none after a bot challenge.
     */
    private List<EnrichCandidate> candidates(List<BandcampSearchHit> hits) {
        List<EnrichCandidate> result = new ArrayList<>();
        boolean pagesAvailable = true;
        int fetched = 0;
        for (BandcampSearchHit hit : hits) {
            BandcampPageDetails details = null;
            // Page fetches count only supported URLs, up to PAGE_DETAIL_LIMIT (5). Hits beyond
            // that, or after a challenge, still become candidates without page details.
            if (pagesAvailable && fetched < PAGE_DETAIL_LIMIT
                    && BandcampUrlSupport.supportsUrl(hit.itemUrl())) {
                // The pause happens between page fetches, not before the first one. Five fetches
                // give four pauses.
                if (fetched > 0) {
                    pause();
                }
                // The counter increases before the fetch, so failed or null page fetches still use
                // up the limit.
                fetched++;
                try {
                    details = details(hit.itemUrl());
                } catch (BandcampChallengeException e) {
                    log.warn("Bandcamp served its bot challenge on a page: skipping page details");
                    // After one challenge, no more pages are requested for this search. The
                    // remaining hits keep only search-result data.
                    pagesAvailable = false;
                }
            }
            result.add(candidate(hit, details));
        }
        return List.copyOf(result);
    }

    private BandcampPageDetails details(String url) throws BandcampChallengeException {
        try {
            BandcampPageClient.PageResponse response = pages.fetch(url);
            CatalogSaturation.throwIfSaturated(SETTINGS_ID, response.status(), response.retryAfter());
            if (response.status() != 200) {
                log.debug("Bandcamp page returned HTTP {}", response.status());
                return null;
            }
            return BandcampPageParser.parse(response.body());
        } catch (BandcampChallengeException e) {
            // A challenge is rethrown so candidates() can stop fetching. Other failures just drop
            // this hit's details.
            throw e;
        } catch (IOException e) {
            log.debug("Bandcamp page fetch failed: {}", e.toString());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private void pause() {
        // A zero or negative delay disables pausing. toMillis truncates, so delays under 1 ms
        // sleep 0.
        if (pageDelay.isZero() || pageDelay.isNegative()) {
            return;
        }
        try {
            Thread.sleep(pageDelay.toMillis());
        } catch (InterruptedException e) {
            // The interrupt is kept but not propagated. The following page fetch will see the
            // flag.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the preview URL for the given hit, or {@code null} if the item
     * URL is missing, not https or not a supported Bandcamp URL.
     */
    private static String previewUrl(String itemUrl) {
        // The item URL is encoded as the id parameter value, so its '/', ':' and '?' characters
        // cannot break the local preview path.
        return itemUrl != null && itemUrl.startsWith("https://") && BandcampUrlSupport.supportsUrl(itemUrl)
                ? "/tracks/preview/bandcamp?id=" + URLEncoder.encode(itemUrl, StandardCharsets.UTF_8)
                : null;
    }

    private EnrichCandidate candidate(BandcampSearchHit hit, BandcampPageDetails details) {
        // Apply the user-configurable artist/title split to every hit.
        NormalizedTitle normalized = BandcampTitles.normalize(
                hit.bandName(), hit.name(), options.get().splitArtistTitle());
        Integer year = details == null ? null : details.year();
        Long durationMs = details == null ? null : details.durationMs();
        // Only the first Bandcamp tag is used as genre.
        List<String> genres = details == null || details.tags().isEmpty()
                ? List.of() : List.of(details.tags().get(0));
        // Build the a{artId}_10.jpg cover from the page's or the hit's art id;
        // fall back to the hit's image URL when there is none.
        Long artId = details != null && details.artId() != null ? details.artId() : hit.artId();
        String artwork = artId == null
                ? hit.imageUrl()
                : "https://f4.bcbits.com/img/a" + artId + "_10.jpg";
        return new EnrichCandidate(
                "Bandcamp",
                hit.itemUrl(),
                normalized.title(),
                normalized.artist(),
                hit.albumName(),
                year,
                durationMs,
                genres,
                List.of(),
                artwork,
                previewUrl(hit.itemUrl()),
                null,
                null,
                rawJson(hit),
                iconClass(),
                hit.itemUrl(),
                null,
                null
        );
    }

    private static String rawJson(BandcampSearchHit hit) {
        ObjectNode node = MAPPER.createObjectNode();
        // The JSON field named item_url_path holds the full item URL, not just its path.
        node.put("id", hit.id());
        node.put("name", hit.name());
        node.put("band_name", hit.bandName());
        node.put("album_name", hit.albumName());
        node.put("item_url_path", hit.itemUrl());
        return node.toString();
    }

    private String cacheKey(String query) {
        return cache.keyFor("bandcamp-web:" + query);
    }

    /**
     * Ordered search queries for a track, most specific first.
     *
     * <p>Like {@link BandcampSource#buildQuery}, bracketed / parenthetical
     * clauses are stripped from the title; spaced-dash clauses and featured
     * artists are stripped too, e.g. {@code "Metal Heart [JesusFreak remix]"}
     * becomes {@code "Metal Heart"}.
     */
    static List<String> queries(Track track) {
        String title = track.title() == null ? "" : track.title();
        // The featuring clause is removed after brackets and spaced-dash clauses. For example,
        // "Song ft. X (Remix)" becomes "Song". collapse then joins runs of whitespace into one
        // space.
        String core = collapse(
                FEATURING.matcher(coreTitle(title)).replaceAll(""));
        if (core.isBlank()) {
            // A title that strips to nothing produces no queries. search then returns empty
            // without a request or a cache entry.
            return List.of();
        }
        String artist = track.artist() == null
                ? ""
                : collapse(FEATURING.matcher(track.artist().name()).replaceAll(""));

        // LinkedHashSet keeps insertion order and drops the second query when there is no artist,
        // since it would equal the first.
        Set<String> queries = new LinkedHashSet<>();
        // 1. Combined "artist title", most specific first.
        queries.add(artist.isBlank() ? core : artist + " " + core);
        // 2. Title alone as fallback.
        queries.add(core);
        return List.copyOf(queries);
    }

    /**
     * Strips bracketed/parenthetical clauses and spaced-dash mix descriptors from
     * a title. Plain hyphens inside a word (“T-Pain”) have no surrounding spaces
     * and are preserved.
     */
    private static String coreTitle(String title) {
        String withoutBracket = BRACKET.matcher(title).replaceAll("");
        // Bracket removal runs first, so a dash inside a removed bracket cannot cut the title
        // earlier.
        return SPACED_DASH.matcher(withoutBracket).replaceAll("");
    }

    private static String collapse(String text) {
        return text.replaceAll("\\s+", " ").strip();
    }
}
