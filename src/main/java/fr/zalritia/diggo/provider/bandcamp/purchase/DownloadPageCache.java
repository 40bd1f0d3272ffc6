package fr.zalritia.diggo.provider.bandcamp.purchase;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived memory of parsed redownload pages, keyed by redownload URL, so that planning a
 * purchase and fetching it read the page once. An entry older than the time-to-live is gone.
 */
public final class DownloadPageCache {

    private record Entry(JdkBandcampPurchaseClient.DownloadPage page, Instant at) {}

    private final Clock clock;
    private final Duration ttl;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public DownloadPageCache(Clock clock, Duration ttl) {
        this.clock = Objects.requireNonNull(clock);
        this.ttl = Objects.requireNonNull(ttl);
    }

    /** The page read for this URL within the time-to-live, if any. */
    Optional<JdkBandcampPurchaseClient.DownloadPage> get(String redownloadUrl) {
        Entry entry = entries.get(redownloadUrl);
        if (entry == null) {
            return Optional.empty();
        }
        // An entry exactly ttl old counts as expired, so a zero ttl makes every get miss.
        // remove(key, entry) leaves alone a newer entry put meanwhile.
        if (Duration.between(entry.at(), clock.instant()).compareTo(ttl) >= 0) {
            entries.remove(redownloadUrl, entry);
            return Optional.empty();
        }
        return Optional.of(entry.page());
    }

    void put(String redownloadUrl, JdkBandcampPurchaseClient.DownloadPage page) {
        // Expired entries are dropped on each write so the map stays bounded by the recent pages.
        Instant now = clock.instant();
        // The sweep and the put use the same instant, so the new entry is never swept by its own
        // write.
        entries.values().removeIf(e -> Duration.between(e.at(), now).compareTo(ttl) >= 0);
        entries.put(redownloadUrl, new Entry(page, now));
    }
}
