package fr.zalritia.diggo.provider.bandcamp.collection;

import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.lib.enrich.CatalogSaturation;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The owned-items index over the Bandcamp collection api, the component the
 * ownership dedup rests on. Holds the fan id and the cookie-keyed index of
 * everything owned (url to item plus its embedded redownload url).
 *
 * <p>Validity is tied to the cookie itself: a different cookie is a different
 * account, so every memo keyed on the previous one is discarded when the cookie
 * changes (compare-then-replace, not just age expiry). Age only governs the
 * index and the fan id, which belong to the account.
 *
 * <p>Disk persistence is the caller's concern: {@link #warmIndex()} populates
 * memory, and the caller snapshots after it.
 */
public final class BandcampCollectionService {

    private static final Logger log = LoggerFactory.getLogger(BandcampCollectionService.class);

    /** Items asked for per page. */
    static final int PAGE_SIZE = 50;

    /** Pages read before giving up on a collection that never says it is complete. */
    private static final int MAX_PAGES = 100;

    private static final String SOURCE_ID = "bandcamp";

    private final BandcampCollectionClient client;
    private final Supplier<String> cookie;
    private final Clock clock;
    private final Duration ttl;

    private String knownCookie;
    private FanSummary fan;
    private Instant fanAt;

    /**
     * One cookie's completed owned-items read, tagged with which account it is
     * for: the per-request answer, which must never outlive the cookie/account
     * it was read from.
     */
    private record OwnedSnapshot(String cookie, Instant at, Set<String> canonicalUrls) {
    }

    private volatile OwnedSnapshot snapshot;

    /**
     * The index under construction or complete: canonical item url to the item
     * and its redownload url, plus every item in collection (newest-first) order.
     */
    private final Map<String, OwnedItem> owned = new HashMap<>();
    private final List<CollectionItem> all = new ArrayList<>();
    private String nextToken;
    private boolean complete;
    private int pagesRead;
    private Instant indexAt;

    public BandcampCollectionService(BandcampCollectionClient client, Supplier<String> cookie, Clock clock, Duration ttl) {
        this.client = Objects.requireNonNull(client);
        this.cookie = Objects.requireNonNull(cookie);
        this.clock = Objects.requireNonNull(clock);
        this.ttl = Objects.requireNonNull(ttl);
    }

    /**
     * The cookie holder, read once per cookie and kept while fresh.
     *
     * @throws BandcampAuthException no cookie configured, or one Bandcamp does
     *         not read as signed in
     */
    public synchronized FanSummary fan() throws IOException, InterruptedException {
        // Called even on a cached answer so a changed cookie voids the cached fan before it is
        // returned.
        String current = currentCookie();
        if (fan != null && fresh(fanAt)) {
            return fan;
        }
        BandcampCollectionClient.Response response = client.summary(current);
        check(response);
        fan = BandcampCollectionParser.parseSummary(response.body());
        fanAt = clock.instant();
        return fan;
    }

    /**
     * One page of the collection, newest first, read straight from the live API.
     *
     * @param olderThanToken the cursor from the previous page; the first page is
     *        {@link #firstPageToken()}
     * @param count page size
     */
    public synchronized CollectionPage page(String olderThanToken, int count) throws IOException, InterruptedException {
        FanSummary who = fan();
        // The cookie is reread after fan(), which may itself have reset state for a new cookie.
        BandcampCollectionClient.Response response = client.items(currentCookie(), who.fanId(), olderThanToken, count);
        check(response);
        return BandcampCollectionParser.parseItems(response.body());
    }

    /**
     * The {@code older_than_token} value meaning "the first (most recent) page".
     */
    public String firstPageToken() {
        long nowSeconds = clock.instant().getEpochSecond();
        // Ahead of now by 100000 seconds (about 28 hours), eg now 1700000000 gives
        // "1700100000::a::", so the first page starts past every existing item.
        return (nowSeconds + 100_000) + "::a::";
    }

    /**
     * The ownership test the per-request enrichment consults, answered from the
     * most recent completed owned-items read, and empty until the first one
     * exists. It never falls back to the index under construction.
     *
     * <p>{@link #snapshot} is set only once a walk has run to a real end (its
     * own {@code more_available} hit false), carries the cookie that read it,
     * and expires on the same {@link #ttl} as the index. A different cookie or
     * an expired snapshot answers empty. This method is not synchronized, so it
     * never blocks behind a running collection read.
     */
    public Optional<Boolean> isOwnedKnown(String itemUrl) {
        // Read once into a local so the cookie and freshness checks and the lookup all use the
        // same snapshot despite concurrent replacement.
        OwnedSnapshot current = snapshot;
        String value = cookie.get();
        if (current == null || value == null || value.isBlank()) {
            return Optional.empty();
        }
        if (!value.equals(current.cookie()) || !fresh(current.at())) {
            return Optional.empty();
        }
        return Optional.of(current.canonicalUrls().contains(BandcampUrlSupport.canonicalize(itemUrl)));
    }

    /**
     * Reads the whole collection into memory, blocking: the caller runs it off
     * the request path, then snapshots the result. Idempotent within a validity
     * window. An auth or I/O failure propagates to the caller.
     */
    public synchronized void warmIndex() throws IOException, InterruptedException {
        // Called for its side effect: throws without a cookie and resets everything on a cookie
        // change before freshness is judged.
        currentCookie();
        if (indexAt == null || !fresh(indexAt)) {
            resetIndex();
        }
        if (complete) {
            return;
        }
        long startedNs = System.nanoTime();
        // Each page either sets complete or advances the cursor, and MAX_PAGES bounds the loop.
        while (!complete) {
            readNextPage();
        }
        long elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L;
        DiggoLog.info(log, DiggoLog.Kind.INDEX, "Bandcamp collection index warmed: {} items, {} owned in {}", all.size(), owned.size(), DurationFormat.formatElapsed(elapsedMs));
    }

    /**
     * Whether this item url (canonicalized here) is in the collection, reading
     * pages until found or the collection ends.
     */
    public synchronized Optional<OwnedItem> findOwned(String itemUrl) throws IOException, InterruptedException {
        String wanted = BandcampUrlSupport.canonicalize(itemUrl);
        currentCookie();
        if (indexAt == null || !fresh(indexAt)) {
            resetIndex();
        }
        // Stops as soon as the item is seen, so a recent purchase costs one page rather than a
        // full walk.
        while (!owned.containsKey(wanted) && !complete) {
            readNextPage();
        }
        return Optional.ofNullable(owned.get(wanted));
    }

    /**
     * Up to {@code maxItems} collection items, newest first, for listing.
     */
    public synchronized List<CollectionItem> items(int maxItems) throws IOException, InterruptedException {
        currentCookie();
        if (indexAt == null || !fresh(indexAt)) {
            resetIndex();
        }
        while (all.size() < maxItems && !complete) {
            readNextPage();
        }
        // Copied so callers never see later pages appended to the live list.
        return List.copyOf(all.subList(0, Math.min(maxItems, all.size())));
    }

    private void readNextPage() throws IOException, InterruptedException {
        String token = nextToken != null ? nextToken : firstPageToken();
        CollectionPage page = page(token, PAGE_SIZE);
        for (CollectionItem item : page.items()) {
            all.add(item);
            String url = item.itemUrl();
            Optional<String> redownload = page.redownloadUrl(item);
            // Items without a url or redownload url are listed in all but are never counted as
            // owned.
            if (url != null && redownload.isPresent()) {
                owned.put(BandcampUrlSupport.canonicalize(url), new OwnedItem(item, redownload.get()));
            }
        }
        pagesRead++;
        log.debug("Bandcamp collection page {}: {} items, moreAvailable={}", pagesRead, page.items().size(), page.moreAvailable());
        nextToken = page.lastToken();
        // Stamped on the first page only, so the index ages from when its walk began, not from its
        // last page.
        indexAt = indexAt != null ? indexAt : clock.instant();
        // A null cursor or MAX_PAGES also stops the walk, but only a false more_available
        // publishes a snapshot.
        if (!page.moreAvailable() || page.lastToken() == null || pagesRead >= MAX_PAGES) {
            complete = true;
        }
        if (!page.moreAvailable()) {
            // the walk ended for real, not by hitting MAX_PAGES or an unknown cursor: full owned set
            snapshot = new OwnedSnapshot(knownCookie, indexAt, Set.copyOf(owned.keySet()));
        }
    }

    private void resetIndex() {
        owned.clear();
        all.clear();
        nextToken = null;
        complete = false;
        pagesRead = 0;
        indexAt = null;
        // Clearing the snapshot here means a stale or other-account owned set never answers
        // isOwnedKnown.
        snapshot = null;
    }

    private String currentCookie() throws BandcampAuthException {
        String value = cookie.get();
        if (value == null || value.isBlank()) {
            throw new BandcampAuthException("No Bandcamp session cookie is configured");
        }
        if (!value.equals(knownCookie)) {
            // a different account: every memo from the previous cookie is void
            knownCookie = value;
            fan = null;
            fanAt = null;
            resetIndex();
        }
        return value;
    }

    private boolean fresh(Instant since) {
        // A null instant counts as stale, so an unset timestamp always forces a read.
        return since != null && Duration.between(since, clock.instant()).compareTo(ttl) < 0;
    }

    private static void check(BandcampCollectionClient.Response response) throws IOException {
        // Saturation is checked before auth so a throttled answer is never mistaken for a refused
        // cookie.
        CatalogSaturation.throwIfSaturated(SOURCE_ID, response.status(), response.retryAfter());
        if (response.status() == 401 || response.status() == 403) {
            throw new BandcampAuthException("Bandcamp refused the session cookie (HTTP " + response.status() + ")");
        }
        if (response.status() != 200) {
            throw new IOException("HTTP " + response.status() + " from the Bandcamp collection");
        }
    }
}
