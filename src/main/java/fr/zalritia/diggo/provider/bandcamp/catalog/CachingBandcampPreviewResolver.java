package fr.zalritia.diggo.provider.bandcamp.catalog;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Caches resolved preview URLs of a delegate resolver for a fixed time-to-live. Empty results and
 * failures are not cached.
 */
public final class CachingBandcampPreviewResolver implements BandcampPreviewResolver {

    private record Entry(String url, long at) {
    }

    private final BandcampPreviewResolver delegate;
    private final long ttlNanos;
    private final LongSupplier nanoClock;
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    /**
     * @param delegate the resolver to cache
     * @param ttl      how long a resolved URL is reused
     */
    public CachingBandcampPreviewResolver(BandcampPreviewResolver delegate, Duration ttl) {
        this(delegate, ttl, System::nanoTime);
    }

    /** Clock-injecting variant; the public overload uses {@code System#nanoTime}. */
    CachingBandcampPreviewResolver(BandcampPreviewResolver delegate, Duration ttl,
                                   LongSupplier nanoClock) {
        this.delegate = delegate;
        // Converted once; comparisons use nanosecond differences from the injected clock.
        this.ttlNanos = ttl.toNanos();
        this.nanoClock = nanoClock;
    }

    @Override
    public Optional<String> resolve(String itemUrl) throws IOException {
        long now = nanoClock.getAsLong();
        Entry cached = cache.get(itemUrl);
        // Entries are never evicted, only overwritten after expiry; an expired entry stays in the
        // map until the item is resolved again.
        if (cached != null && now - cached.at() < ttlNanos) {
            return Optional.of(cached.url());
        }
        Optional<String> url = delegate.resolve(itemUrl);
        // The entry is stamped with the time taken before the delegate call, so a slow resolve
        // shortens its reuse window.
        url.ifPresent(u -> cache.put(itemUrl, new Entry(u, now)));
        return url;
    }
}
