package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memoizing decorator for {@link BandcampStreamClient}, keyed by canonical track URL.
 *
 * <p>Track snapshots are cached for {@code ttl} in a least-recently-used map holding at most
 * {@code maxEntries} entries; URL variants are collapsed by {@link BandcampUrlSupport#canonicalize}.
 * Failures are never cached. Album lookups are passed straight to the delegate.
 */
public final class CachingBandcampStreamClient implements BandcampStreamClient {

    private static final Logger log = LoggerFactory.getLogger(CachingBandcampStreamClient.class);

    private final BandcampStreamClient delegate;
    private final Clock clock;
    private final Duration ttl;
    private final Map<String, CachedSnapshot> entries;

    private record CachedSnapshot(BandcampTrackSnapshot snapshot, Instant at) {}

    public CachingBandcampStreamClient(BandcampStreamClient delegate, Clock clock,
            Duration ttl, int maxEntries) {
        this.delegate = Objects.requireNonNull(delegate);
        this.clock = Objects.requireNonNull(clock);
        this.ttl = Objects.requireNonNull(ttl);
        // Access-ordered map: get counts as a use, so the least recently read entry is evicted
        // once size exceeds maxEntries.
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedSnapshot> eldest) {
                return size() > maxEntries;
            }
        };
    }

    @Override
    public BandcampTrackSnapshot fetchTrack(String url) {
        String key = BandcampUrlSupport.canonicalize(url);
        // Time is taken before the fetch, so an entry's age includes the fetch duration.
        Instant now = clock.instant();
        synchronized (entries) {
            CachedSnapshot cached = entries.get(key);
            // Expired entries are not removed here; they are overwritten on the next successful
            // fetch or evicted by size.
            if (cached != null && Duration.between(cached.at(), now).compareTo(ttl) < 0) {
                log.debug("Bandcamp track snapshot cache hit for {}", key);
                return cached.snapshot();
            }
        }
        // The delegate is called outside the lock, so concurrent misses for one key may fetch
        // twice; the last put wins.
        long startedNs = System.nanoTime();
        BandcampTrackSnapshot snapshot = delegate.fetchTrack(url);
        log.debug("Bandcamp track snapshot cache miss for {}: fetched in {}",
                key, DurationFormat.formatElapsed((System.nanoTime() - startedNs) / 1_000_000L));
        // Exceptions propagate uncached: the next caller retries instead of replaying a poisoned entry.
        synchronized (entries) {
            entries.put(key, new CachedSnapshot(snapshot, now));
        }
        return snapshot;
    }

    @Override
    public BandcampAlbumSnapshot fetchAlbum(String url) {
        return delegate.fetchAlbum(url);
    }
}
