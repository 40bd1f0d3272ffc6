package fr.zalritia.diggo.lib.catalog;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A per-process, in-memory cache for catalog source calls.
 *
 * <p><strong>Unlike {@link fr.zalritia.diggo.lib.cache.ThirdPartyMetadataCache} this is not
 * durable:</strong> it dies with the JVM. Keys are {@code (sourceId, key)} string pairs chosen by
 * the caller, and entries live until {@link #invalidate}, {@link #invalidateKey} or {@link
 * #invalidateAll} drops them or the process exits.
 */
public final class CatalogSessionCache {

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    private static String compound(String sourceId, String key) {
        // NUL separates the source id from the key so invalidate(sourceId) can match by prefix.
        return sourceId + '\u0000' + key;
    }

    /**
     * Returns the cached value, or loads it through {@code loader} and caches the result. Within a
     * session the value is computed at most once per {@code (sourceId, key)} unless invalidated;
     * loader exceptions propagate and nothing is cached.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String sourceId, String key, Supplier<T> loader) {
        Objects.requireNonNull(sourceId, "sourceId");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(loader, "loader");
        return (T) values.computeIfAbsent(compound(sourceId, key), k -> loader.get());
    }

    /** Whether a value is currently cached for {@code (sourceId, key)}. */
    public boolean isCached(String sourceId, String key) {
        return values.containsKey(compound(sourceId, key));
    }

    /** Drops every cached value for {@code sourceId}. */
    public void invalidate(String sourceId) {
        String prefix = sourceId + '\u0000';
        values.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** Drops one cached value. */
    public void invalidateKey(String sourceId, String key) {
        values.remove(compound(sourceId, key));
    }

    /** Drops everything. */
    public void invalidateAll() {
        values.clear();
    }
}
