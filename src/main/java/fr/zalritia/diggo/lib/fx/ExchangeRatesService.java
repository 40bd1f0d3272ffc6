package fr.zalritia.diggo.lib.fx;

import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a fresh ECB rate snapshot: a cached snapshot is used immediately (so conversion
 * works offline), and a stale one is re-fetched at most once per {@link #MAX_AGE}, keeping
 * the cache whenever the refresh fails for any reason.
 */
public final class ExchangeRatesService {

    private static final Logger log = LoggerFactory.getLogger(ExchangeRatesService.class);

    /** Refresh at most once a day. */
    private static final Duration MAX_AGE = Duration.ofHours(24);

    private final ExchangeRatesStore store;
    private final RatesFetcher fetcher;
    private final Clock clock;

    private volatile ExchangeRates current;

    public ExchangeRatesService(ExchangeRatesStore store, RatesFetcher fetcher, Clock clock) {
        this.store = store;
        this.fetcher = fetcher;
        this.clock = clock;
        // Loads the cached snapshot so current() works before any fetch. A missing or corrupt
        // cache leaves it null.
        this.current = store.read().orElse(null);
    }

    /** The currently known rates, absent on a first run that never fetched successfully. */
    public Optional<ExchangeRates> current() {
        return Optional.ofNullable(current);
    }

    /** Refresh the rates when they are absent or older than {@link #MAX_AGE}; never throws. */
    public boolean refreshIfStale() {
        Instant now = clock.instant();
        // Read once into a local so the freshness check and the failure log see the same snapshot.
        ExchangeRates known = current;
        // A snapshot fetched less than 24 hours ago is kept. A clock that goes backwards also
        // counts as fresh.
        if (known != null && Duration.between(known.fetchedAt(), now).compareTo(MAX_AGE) < 0) {
            log.debug("Exchange rates are fresh (fetched {}), not refreshing", known.fetchedAt());
            return false;
        }
        long t0 = System.nanoTime();
        try {
            Optional<ExchangeRates> parsed = EcbRatesParser.parse(fetcher.fetch(), now);
            if (parsed.isEmpty()) {
                log.debug("Exchange rates answer was not usable, keeping the cache");
                return false;
            }
            // The in-memory rates are updated before the disk write, so a failed cache write still
            // leaves the fresh rates in use.
            current = parsed.get();
            try {
                store.write(parsed.get());
            } catch (IOException e) {
                log.debug("Could not cache exchange rates: {}", e.toString());
            }
            DiggoLog.info(
                    log,
                    DiggoLog.Kind.HTTP,
                    "Exchange rates updated: {} currencies, rates of {} ({} ms)",
                    parsed.get().perEuro().size(),
                    parsed.get().rateDate(),
                    (System.nanoTime() - t0) / 1_000_000);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | RuntimeException e) {
            log.debug(
                    "Exchange rates refresh failed ({}), using {}",
                    e.toString(),
                    known == null ? "no rates" : "the cache of " + known.rateDate());
            return false;
        }
    }
}
