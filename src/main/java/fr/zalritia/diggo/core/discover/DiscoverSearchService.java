package fr.zalritia.diggo.core.discover;

import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.alternatives.AlternativesSourceOrder;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Discover text search: typed query -&gt; per source normalize -&gt; cache -&gt; fetch -&gt;
 * duplicate matcher -&gt; hits.
 * Per-source statuses are preserved: a failing source does not void the others.
 * No reranking: the provider order is kept.
 */
public final class DiscoverSearchService {

    private static final Logger log = LoggerFactory.getLogger(DiscoverSearchService.class);

    /** Hits per source after matching. */
    public static final int MAX_HITS_PER_SOURCE = 5;

    /** Maximum number of hits per source search. */
    public static final int MAX_HITS_LIMIT = 50;

    /** Queries shorter than this are not sent. */
    public static final int MIN_QUERY_LENGTH = 2;

    /**
     * Bounds the cache; store() prunes expired entries first and clears everything if the cache is
     * still full.
     */
    private static final int MAX_CACHE_ENTRIES = 200;

    private final Supplier<List<AlternativesSource>> sources;
    private final LibraryMatcher matcher;
    private final Supplier<TrackLibrary> library;
    private final Clock clock;
    private final Duration ttl;

    /** Outcome of one source search. */
    public enum Status { OK, EMPTY, ERROR }

    /** One source's result: its hits after matching, or its error/empty reason. */
    public record SourceResult(String sourceId, Status status, List<DiscoverHit> hits,
            String error, long elapsedMillis) {}

    /** A source hit paired with its library corroboration, if any. */
    public record DiscoverHit(AlternativeHit hit, String libraryTrackId,
            LibraryMatcher.MatchKind kind) {

        /** {@code libraryTrackId} non-null means the hit was corroborated. */
        public DiscoverHit(AlternativeHit hit, String libraryTrackId) {
            // Two-argument form: any non-null id is taken as an EXACT match, so PROBABLE needs the
            // three-argument form.
            this(hit, libraryTrackId, libraryTrackId == null ? null
                    : LibraryMatcher.MatchKind.EXACT);
        }

        public boolean inLibrary() {
            return kind == LibraryMatcher.MatchKind.EXACT;
        }

        public boolean probableInLibrary() {
            return kind == LibraryMatcher.MatchKind.PROBABLE;
        }
    }

    private record CacheEntry(SourceResult result, Instant storedAt) {}

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public DiscoverSearchService(Supplier<List<AlternativesSource>> sources,
            LibraryMatcher matcher, Supplier<TrackLibrary> library, Clock clock, Duration ttl) {
        this.sources = Objects.requireNonNull(sources);
        this.matcher = Objects.requireNonNull(matcher);
        this.library = Objects.requireNonNull(library);
        this.clock = Objects.requireNonNull(clock);
        this.ttl = Objects.requireNonNull(ttl);
    }

    /** Active sources in deterministic provider order. */
    public List<AlternativesSource> plan() {
        return AlternativesSourceOrder.sorted(sources.get(), AlternativesSource::id);
    }

    /** Match raw source hits against the library, keeping the provider order. */
    public List<DiscoverHit> match(List<AlternativeHit> raw) {
        return toDiscoverHits(raw, MAX_HITS_PER_SOURCE);
    }

    /** Normalized query: Unicode NFC, trimmed, collapsed spaces, lower case. */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return Normalizer.normalize(raw, Normalizer.Form.NFC)
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /** One source's search for the typed query. {@code cancelled} is the caller's abort
     * signal. */
    public SourceResult searchSource(String sourceId, String query, BooleanSupplier cancelled) {
        return searchSource(sourceId, query, MAX_HITS_PER_SOURCE, cancelled);
    }

    /** As {@link #searchSource(String, String, BooleanSupplier)} with a chosen number of
     * results (capped at {@link #MAX_HITS_LIMIT}). */
    public SourceResult searchSource(String sourceId, String query, int limit,
            BooleanSupplier cancelled) {
        DiggoLog.enter(log, "searchSource", "source", sourceId);
        // Clamps to 1..MAX_HITS_LIMIT, so a zero or negative limit asks for one hit and 500 asks
        // for 50.
        int effectiveLimit = Math.max(1, Math.min(limit, MAX_HITS_LIMIT));
        SourceResult result = search(sourceId, query, effectiveLimit, cancelled);
        DiggoLog.exit(log, "searchSource", result.status());
        return result;
    }

    /**
     * Drop every cached source result so a later search goes back to the source instead
     * of replaying an earlier entry.
     */
    public void clearCache() {
        cache.clear();
    }

    private SourceResult search(String sourceId, String query, int limit,
            BooleanSupplier cancelled) {
        String normalized = normalize(query);
        // The length is checked after normalization, so "  a  " counts as one character and is
        // never sent.
        if (normalized.length() < MIN_QUERY_LENGTH) {
            log.debug("Discover search {}: query too short, not sent", sourceId);
            return new SourceResult(sourceId, Status.EMPTY, List.of(), null, 0L);
        }
        // A source id not in the current plan yields ERROR without a cache lookup, so a removed
        // source never replays an old cached result.
        Optional<AlternativesSource> source = plan().stream()
                .filter(s -> Objects.equals(sourceId, s.id()))
                .findFirst();
        if (source.isEmpty()) {
            return new SourceResult(sourceId, Status.ERROR, List.of(), "unknown source", 0L);
        }

        // Cache per backend+normalized query+limit, TTL-based.
        String key = sourceId + "\0" + normalized + "\0" + limit;
        Instant now = clock.instant();
        CacheEntry cached = cache.get(key);
        if (cached != null) {
            // An entry is fresh strictly before storedAt+ttl; at exactly that instant it counts as
            // expired, matching the pruning test in store().
            if (now.isBefore(cached.storedAt().plus(ttl))) {
                log.debug("Discover cache hit {}: {} char query", sourceId, normalized.length());
                return cached.result();
            }
            // The two-argument remove only drops this stale entry, so an entry another thread has
            // just stored under the key is kept.
            cache.remove(key, cached);
        }
        log.debug("Discover cache miss {}: {} char query", sourceId, normalized.length());

        long start = System.nanoTime();
        String failureType = null;
        fr.zalritia.diggo.lib.alternatives.AlternativesResult outcome;
        try {
            // The raw typed query goes to the backend; only the cache key is normalized.
            outcome = source.get().searchText(query.trim(), cancelled);
        } catch (RuntimeException failure) {
            failureType = failure.getClass().getSimpleName();
            outcome = fr.zalritia.diggo.lib.alternatives.AlternativesResult.error(failureType);
        }
        long elapsedMillis = (System.nanoTime() - start) / 1_000_000;
        // Cancellation is checked after the call returns, so even a successful outcome is
        // discarded as EMPTY when the caller aborted meanwhile.
        if (cancelled.getAsBoolean()) {
            // Aborted by the caller: reported as empty and not cached.
            DiggoLog.info(log, DiggoLog.Kind.INDEX, "Discover search {}: cancelled in {} ms",
                    sourceId, elapsedMillis);
            return new SourceResult(sourceId, Status.EMPTY, List.of(), null, elapsedMillis);
        }
        // Errors are returned without store(), so the next search retries the source instead of
        // replaying the failure.
        if (outcome.state() != fr.zalritia.diggo.lib.alternatives.AlternativesResult.State.OK) {
            String error = outcome.errorMessage() != null
                    ? outcome.errorMessage() : "not configured";
            // The info log carries only the exception type: the message can contain
            // the query and messages are provider-controlled text.
            DiggoLog.info(log, DiggoLog.Kind.INDEX, "Discover search {}: ERROR ({}) in {} ms", sourceId,
                    failureType != null ? failureType : "provider", elapsedMillis);
            log.debug("Discover search {} failed: {}", sourceId, error);
            return new SourceResult(sourceId, Status.ERROR, List.of(), error, elapsedMillis);
        }

        List<DiscoverHit> hits = toDiscoverHits(outcome.hits(), limit);
        long matched = hits.stream().filter(DiscoverHit::inLibrary).count();
        DiggoLog.info(log, DiggoLog.Kind.INDEX, "Discover search {}: {} hit(s) in {} ms",
                sourceId, hits.size(), elapsedMillis);
        log.debug("Discover matcher {}: {} hit(s) already in the library", sourceId, matched);
        SourceResult result = new SourceResult(sourceId,
                hits.isEmpty() ? Status.EMPTY : Status.OK, List.copyOf(hits), null, elapsedMillis);
        store(key, result, now);
        return result;
    }

    /** Match raw hits up to {@code limit}, building the matcher index once. */
    private List<DiscoverHit> toDiscoverHits(List<AlternativeHit> raw, int limit) {
        List<DiscoverHit> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        // The index is built once per result list, not once per hit; with no raw hits the library
        // is never read.
        LibraryMatcher.Index index = matcher.index(libraryTracks());
        for (AlternativeHit hit : raw.subList(0, Math.min(limit, raw.size()))) {
            Optional<LibraryMatcher.LibraryMatch> match = index.find(hit);
            out.add(new DiscoverHit(hit,
                    match.map(LibraryMatcher.LibraryMatch::trackId).orElse(null),
                    match.map(LibraryMatcher.LibraryMatch::kind).orElse(null)));
        }
        return out;
    }

    /**
     * The configured library's tracks keyed by id (empty when none configured).
     */
    public Map<String, Track> libraryTracksById() {
        Map<String, Track> byId = new HashMap<>();
        for (Track track : libraryTracks()) {
            if (track != null && track.id() != null) {
                // When ids repeat, the first track wins, matching the first-entry order the
                // matcher uses.
                byId.putIfAbsent(track.id(), track);
            }
        }
        return byId;
    }

    private List<Track> libraryTracks() {
        TrackLibrary lib = library.get();
        return lib == null || lib.tracks() == null ? List.of() : lib.tracks();
    }

    private void store(String key, SourceResult result, Instant now) {
        // The first pass prunes only expired entries; the full clear is a fallback when every
        // entry is still fresh.
        if (cache.size() >= MAX_CACHE_ENTRIES) {
            cache.entrySet().removeIf(e -> !now.isBefore(e.getValue().storedAt().plus(ttl)));
            if (cache.size() >= MAX_CACHE_ENTRIES) {
                cache.clear();
            }
        }
        cache.put(key, new CacheEntry(result, now));
    }
}
