package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.DemoLibraryException;
import fr.zalritia.diggo.lib.LibraryLockedException;
import fr.zalritia.diggo.lib.SchemaDriftException;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a track's {@code genre} tag to its canonical Diggo genre, as
 * resolved by the {@link GenreMappingStore}. Offers a single-track apply plus
 * batch variants that work per track or per coalesced {@code from -> to} pair.
 */
public final class GenreNormalizeApplyService {

    private static final Logger log = LoggerFactory.getLogger(GenreNormalizeApplyService.class);

    /**
     * Outcome of one normalization. The {@code purge} report lets the caller
     * surface auto-purges through its own channel; {@code from} / {@code to}
     * are populated only when {@code applied} is {@code true}.
     */
    public record Result(boolean applied, String from, String to, AutoPurgeReport purge,
                         MetadataApplyResult outcome) {
        /**
         * The no-op outcome reports a write with an empty purge, so callers reading outcome see
         * success rather than a failure for a track that needed nothing.
         */
        static Result none() {
            return new Result(false, null, null, AutoPurgeReport.empty(),
                    MetadataApplyResult.written(AutoPurgeReport.empty()));
        }
    }

    /**
     * The canonical target the {@code genre} tag would be normalized to, as
     * resolved through {@link GenreMappingStore}, or empty when the track has
     * no genre or the genre cannot be resolved to a canonical one.
     */
    public static Optional<String> targetFor(Track track) {
        // Each link is checked because a track with no genre, or a genre with no name, has nothing
        // to resolve.
        if (track == null || track.genre() == null || track.genre().name() == null) {
            return Optional.empty();
        }
        return GenreMappingStore.get().resolver().diggoTarget(track.genre().name());
    }

    /**
     * Rewrite the track's {@code genre} tag to its canonical mapping through
     * the library writer. A no-op result when the genre resolves to no target.
     */
    public Result applyOne(LibraryWriter writer, Track track) {
        Optional<String> target = targetFor(track);
        if (target.isEmpty()) {
            return Result.none();
        }
        String from = track.genre().name();
        String to = target.get();
        // The resolved target is passed as both values of a CUSTOM decision, so the writer stores
        // exactly the canonical word.
        MetadataApplyResult outcome = writer.applyMetadataWithOutcome(track.id(), List.of(
                new MetadataDecision(MetadataField.GENRE, MetadataDecision.Resolution.CUSTOM, to, to)));
        log.debug("Genre normalized on track {}: '{}' -> '{}'", track.id(), from, to);
        // The purge report is lifted out of the outcome so batch callers can merge it without
        // unpacking the outcome.
        return new Result(true, from, to, outcome.purged(), outcome);
    }

    // ----- Batch -------------------------------------------------------------
    // Lists every track whose genre maps to a canonical one, coalesced by
    // transition Pair; each pair is one decision (selection state lives in
    // whatever UI drives this).

    /** One listed track: the genre tag a normalization would rewrite. */
    public record Item(String trackId, String title, String artist, String from, String to) {}

    /**
     * One coalesced preview block: every listed track whose genre maps to the
     * same canonical {@code to} from the same observed {@code from}.
     */
    public record Pair(String from, String to, List<String> trackIds) {
        public Pair {
            // A null list becomes empty and the list is copied, so count() never fails and later
            // edits to the caller's list do not change the block.
            trackIds = Collections.unmodifiableList(new ArrayList<>(trackIds == null ? List.of() : trackIds));
        }

        /** Number of tracks in the block. */
        public int count() {
            return trackIds.size();
        }

        /** The pair's stable identity, decoupled from the track list. */
        public PairKey key() {
            return PairKey.of(from, to);
        }
    }

    /**
     * Stable identity of a {@link Pair} ({@code from -> to}) so a UI can hold
     * a selection across rebuilds. Normalizes {@code null} to empty so lookups
     * cannot NPE.
     */
    public record PairKey(String from, String to) {
        public static PairKey of(String from, String to) {
            // Null maps to empty, so a null side and an empty side give the same key.
            return new PairKey(from == null ? "" : from, to == null ? "" : to);
        }
    }

    /**
     * Per-pair outcome of one applied {@link Pair}, so callers can count
     * decisions instead of raw tracks alone.
     */
    public record PairResult(String from, String to, int appliedTracks, int failed) {}

    /** Aggregate outcome of one batch: what was written, what failed, the auto-purges. */
    public record BatchResult(int applied, int failed, AutoPurgeReport purge, List<PairResult> pairResults) {
        public BatchResult {
            pairResults = List.copyOf(pairResults == null ? List.of() : pairResults);
        }

        /** Convenience when only track-level counts matter. */
        public BatchResult(int applied, int failed, AutoPurgeReport purge) {
            this(applied, failed, purge, List.of());
        }

        /** Pairs that wrote at least one track. */
        public int pairsApplied() {
            int n = 0;
            for (PairResult p : pairResults) {
                if (p.appliedTracks() > 0) n++;
            }
            return n;
        }
    }

    /**
     * The tracks whose {@code genre} resolves to a canonical Diggo genre, with
     * the before/after words. Returns an empty list for {@code null} input.
     */
    public List<Item> listNeedingFix(List<Track> tracks) {
        List<Item> items = new ArrayList<>();
        if (tracks == null) return items;
        for (Track track : tracks) {
            Optional<String> target = targetFor(track);
            if (target.isPresent()) {
                items.add(new Item(track.id(), track.title(),
                        track.artist() == null ? "" : track.artist().name(),
                        track.genre().name(), target.get()));
            }
        }
        return items;
    }

    /**
     * Coalesce the listed tracks into one {@link Pair} per observed
     * {@code from -> to} transition, ranked biggest-block-first (ties broken
     * alphabetically, case-insensitively).
     */
    public List<Pair> listPairs(List<Track> tracks) {
        // Insertion-ordered maps keep the first-seen order of pairs, so the sort below gets a
        // fixed starting order.
        Map<PairKey, List<String>> grouped = new LinkedHashMap<>();
        Map<PairKey, String[]> labels = new LinkedHashMap<>();
        for (Item item : listNeedingFix(tracks)) {
            PairKey key = PairKey.of(item.from(), item.to());
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(item.trackId());
            // Only the first item's words are kept as the block's label.
            labels.putIfAbsent(key, new String[] { item.from(), item.to() });
        }
        List<Pair> pairs = new ArrayList<>(grouped.size());
        for (Map.Entry<PairKey, List<String>> e : grouped.entrySet()) {
            String[] label = labels.get(e.getKey());
            pairs.add(new Pair(label[0], label[1], e.getValue()));
        }
        // Larger blocks come first; ties sort by from, then to. For example, blocks of 5, 3 and 3
        // tracks list the 5 first, then the two 3s alphabetically.
        pairs.sort(Comparator
                .comparingInt(Pair::count).reversed()
                .thenComparing(Pair::from, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Pair::to, String.CASE_INSENSITIVE_ORDER));
        // The returned list is unmodifiable.
        return List.copyOf(pairs);
    }

    /**
     * Apply the normalization to the tracks of {@code tracks} whose id is in
     * {@code selectedIds} (or to every track when {@code selectedIds} is
     * {@code null}), at most {@code maxTracks} of them.
     *
     * <p>{@link SchemaDriftException}, {@link LibraryLockedException} and
     * {@link DemoLibraryException} propagate unless an earlier track already
     * wrote; in that case the batch stops and the partial result is returned.
     * Any other writer failure is logged, the rest of the batch is still
     * attempted, and the count of failures is reported.
     */
    public BatchResult applyBatch(LibraryWriter writer, List<Track> tracks,
                                  Collection<String> selectedIds, int maxTracks) {
        // A null selection means every track; an empty selection matches none, so nothing is
        // written.
        Set<String> wanted = selectedIds == null ? null : new HashSet<>(selectedIds);
        AutoPurgeReport purge = AutoPurgeReport.empty();
        int applied = 0;
        int failed = 0;
        for (Track track : tracks) {
            // Only successful writes count toward the cap. No-ops and failures do not use it, and
            // a cap of 0 or less writes nothing.
            if (applied >= maxTracks) {
                break;
            }
            if (wanted != null && !wanted.contains(track.id())) {
                continue;
            }
            try {
                Result r = applyOne(writer, track);
                if (r.applied()) {
                    applied++;
                    for (AutoPurgeReport.Purged p : r.purge().purged()) {
                        purge = purge.plus(p);
                    }
                }
            } catch (SchemaDriftException | LibraryLockedException | DemoLibraryException e) {
                // When nothing has been written yet, the error goes to the caller. After at least
                // one write, the partial result is returned instead, so the completed writes are
                // still reported.
                if (applied == 0) throw e;
                failed++;
                log.warn("Genre normalization aborted after {} tracks: {}", applied, e.toString());
                break;
            } catch (RuntimeException e) {
                failed++;
                log.warn("Genre normalization failed for track {}: {}", track.id(), e.toString());
            }
        }
        // This variant does not report per-pair results.
        return new BatchResult(applied, failed, purge);
    }

    /**
     * Apply the normalization pair by pair. Only the listed
     * {@code selectedPairs} are written (every pair when {@code null}); an
     * empty selection writes nothing.
     *
     * <p>The {@code maxTracks} cap applies whole-pair-or-nothing: a block that
     * would overshoot the remaining budget is skipped entirely rather than
     * split.
     *
     * <p>Fail-fast errors ({@link SchemaDriftException},
     * {@link LibraryLockedException}, {@link DemoLibraryException}) propagate
     * when nothing has applied yet; otherwise the batch stops and returns the
     * pairs already decided.
     */
    public BatchResult applyPairs(LibraryWriter writer, List<Track> tracks,
                                  Collection<PairKey> selectedPairs, int maxTracks) {
        return applyPairs(writer, tracks, selectedPairs, maxTracks, Integer.MAX_VALUE);
    }

    /**
     * Pair-bounded variant: decides at most {@code maxPairs} pairs that wrote
     * at least one track, then stops.
     */
    public BatchResult applyPairs(LibraryWriter writer, List<Track> tracks,
                                  Collection<PairKey> selectedPairs, int maxTracks, int maxPairs) {
        // A track id that appears twice keeps the later track. Null tracks and tracks with a null
        // id are left out.
        Map<String, Track> byId = new LinkedHashMap<>();
        if (tracks != null) {
            for (Track t : tracks) {
                if (t != null && t.id() != null) {
                    byId.put(t.id(), t);
                }
            }
        }
        Set<PairKey> wanted = selectedPairs == null ? null : new HashSet<>(selectedPairs);
        AutoPurgeReport purge = AutoPurgeReport.empty();
        int applied = 0;
        int failed = 0;
        List<PairResult> pairResults = new ArrayList<>();
        int remaining = maxTracks;
        // This count drops only for pairs that wrote at least one track, so skipped or fully
        // failed pairs do not use up the pair limit.
        int pairsLeft = maxPairs;
        for (Pair pair : listPairs(tracks)) {
            if (pairsLeft <= 0) {
                break;
            }
            if (wanted != null && !wanted.contains(pair.key())) {
                continue;
            }
            // For example, with 4 tracks left in the cap, a 5-track pair is skipped, but a later
            // 3-track pair is still applied.
            if (pair.count() > remaining) {
                // Whole pair or nothing: a block that overshoots the
                // remaining budget is skipped, not split.
                log.debug("Deferring genre pair '{}' → '{}' ({} tracks, {} remaining in cap)",
                        pair.from(), pair.to(), pair.count(), remaining);
                continue;
            }
            int pairApplied = 0;
            int pairFailed = 0;
            for (String trackId : pair.trackIds()) {
                Track track = byId.get(trackId);
                // Ids with no entry in the map, such as those from tracks with a null id, are
                // skipped and not counted as failures.
                if (track == null) {
                    continue;
                }
                try {
                    Result r = applyOne(writer, track);
                    if (r.applied()) {
                        pairApplied++;
                        applied++;
                        // Only successful writes reduce the budget, so a failed track leaves room
                        // for later pairs.
                        remaining--;
                        for (AutoPurgeReport.Purged p : r.purge().purged()) {
                            purge = purge.plus(p);
                        }
                    }
                } catch (SchemaDriftException | LibraryLockedException | DemoLibraryException e) {
                    // This follows the same rule as applyBatch: the error propagates only when
                    // nothing has been written.
                    if (applied == 0) throw e;
                    pairFailed++;
                    failed++;
                    log.warn("Genre normalization aborted after {} tracks: {}", applied, e.toString());
                    // A pair interrupted partway is still reported if it wrote anything, so its
                    // writes are counted.
                    if (pairApplied > 0) {
                        pairResults.add(new PairResult(pair.from(), pair.to(), pairApplied, pairFailed));
                    }
                    return new BatchResult(applied, failed, purge, pairResults);
                } catch (RuntimeException e) {
                    pairFailed++;
                    failed++;
                    log.warn("Genre normalization failed for track {}: {}", track.id(), e.toString());
                }
            }
            if (pairApplied > 0) {
                pairResults.add(new PairResult(pair.from(), pair.to(), pairApplied, pairFailed));
                pairsLeft--;
            }
        }
        return new BatchResult(applied, failed, purge, pairResults);
    }

    /**
     * How many of the {@code pairs} fit under a track budget. Pairs are taken
     * in order and counted whole; a pair that doesn't fit is skipped and the
     * following ones are still tried. Returns 0 for {@code null} pairs or a
     * non-positive cap.
     */
    public static int pairsFittingCap(List<Pair> pairs, int trackCap) {
        // For example, with a cap of 10 and pairs of 6, 5 and 4 tracks: the 6 fits (4 left), the 5
        // is skipped, and the 4 fits, so the result is 2.
        if (pairs == null || trackCap <= 0) return 0;
        int remaining = trackCap;
        int count = 0;
        for (Pair pair : pairs) {
            if (pair.count() > remaining) {
                continue;
            }
            remaining -= pair.count();
            count++;
        }
        return count;
    }
}
