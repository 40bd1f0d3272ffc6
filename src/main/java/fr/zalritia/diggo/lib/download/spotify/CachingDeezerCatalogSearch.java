package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.cache.ThirdPartyMetadataCache;
import fr.zalritia.diggo.lib.download.SourceCandidate;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Decorator around {@link HttpDeezerCatalogSearch} that caches per
 * {@code (artist, title)} tuple via {@link ThirdPartyMetadataCache}, in the
 * same way as {@code CachingSpotifyCatalogClient}.
 *
 * <p>Failure semantics: a failed search ({@link
 * HttpDeezerCatalogSearch.SearchFailedException}) is returned to the caller
 * as an empty result.
 */
public final class CachingDeezerCatalogSearch implements DeezerCatalogSearch {

    /**
     * Namespace that keeps this decorator's entries apart from other sources' entries in the
     * shared cache.
     */
    static final String SOURCE = "deezer";

    private final HttpDeezerCatalogSearch delegate;

    private final ThirdPartyMetadataCache cache;

    /** Wrapper that holds the candidate list as a single cacheable value. */
    record Hits(List<SourceCandidate> candidates) {}

    /**
     * Wrap the given delegate with cache-first dispatch.
     *
     * @param delegate inner HTTP client, must not be null
     * @param cache    shared metadata cache, must not be null
     */
    public CachingDeezerCatalogSearch(HttpDeezerCatalogSearch delegate, ThirdPartyMetadataCache cache) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.cache = Objects.requireNonNull(cache, "cache");
    }

    @Override
    public List<SourceCandidate> search(String artist, String title) {
        String key = key(artist, title);
        if (key == null) {
            return List.of();
        }
        try {
            // The loader throws rather than returning an empty Hits, so a failed search never
            // produces a value to cache and instead reaches the catch below.
            return cache.getOrLoad(
                            SOURCE,
                            "search:" + key,
                            Hits.class,
                            () -> new Hits(delegate.searchOrThrow(artist, title)))
                    .candidates();
        } catch (HttpDeezerCatalogSearch.SearchFailedException e) {
            // A failed search degrades to "no candidates" for the caller.
            return List.of();
        }
    }

    /**
     * Build the dedup key. {@code null} means the input is fully blank —
     * callers get an empty result without going through the cache.
     *
     * @param artist artist name, may be {@code null}
     * @param title  track title, may be {@code null}
     * @return canonical lookup key, or {@code null} if both inputs are blank
     */
    static String key(String artist, String title) {
        String a = normalise(artist);
        String t = normalise(title);
        if (a.isEmpty() && t.isEmpty()) {
            return null;
        }
        return a + "\u001f" + t;
    }

    /**
     * Convert {@code null} → {@code ""}, trim and collapse whitespace and
     * lower-case the value, so cosmetic variations of the same query
     * (e.g. {@code "Radiohead"} and {@code "  radiohead "}) share one cache entry.
     */
    private static String normalise(String value) {
        if (value == null) {
            return "";
        }
        // Brackets are kept here, so "Creep" and "Creep (Radio Edit)" get separate entries
        // although both send the same Deezer query.
        return value.strip().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    }
}
