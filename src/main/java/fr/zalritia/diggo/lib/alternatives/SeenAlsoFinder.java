package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Computes the "seen also" footnote of a track: alternatives listed by related tracks that also
 * surely match the current track.
 *
 * <p>The anchors are the current track's own non-dismissed {@code SURE} hits from eligible sources
 * that are not the same track and carry no shop offer. Related tracks are the other tracks the
 * inverted cache index lists for those anchors, best first. A related track whose sidecar can no
 * longer be read is forgotten from the index on the spot.
 */
public final class SeenAlsoFinder {

    /** Related tracks listed at most. */
    public static final int MAX_RELATED_TRACKS = 3;

    /** Ranked hits listed under one related track. */
    public static final int MAX_HITS_PER_TRACK = 5;

    /** Ranked hits across the whole footnote. */
    public static final int MAX_HITS_TOTAL = 10;

    /** Tracks whose sidecar is read, however many are related — each read is a disk hit. */
    public static final int MAX_RELATED_EXAMINED = 10;

    /** One related track, with the hits it lends. */
    public record Group(String relatedTrackId, List<AlternativeHit> hits) {}

    /** The footnote to draw; empty when nothing qualifies. */
    public record Result(List<Group> groups, int hiddenCount) {
        public static Result none() {
            return new Result(List.of(), 0);
        }
    }

    private SeenAlsoFinder() {}

    /**
     * @param current        the track being opened — never counted as "seen also" for itself
     * @param own            its stored sidecar; its hits provide the anchors
     * @param eligibleSource source ids whose hits may be used
     */
    public static Result find(final Track current,
                              final AlternativesSidecar own,
                              final AlternativesSidecarStore store,
                              final AlternativesCacheIndex index,
                              final Set<String> dismissedKeys,
                              final Predicate<String> eligibleSource) {
        // ownKeys gathers every own hit, anchor or not, so a related track can never lend back
        // something the current track already lists.
        final Set<String> ownKeys = new HashSet<>();
        // Insertion order keeps candidate counting stable from one run to the next; a duplicate
        // key from two sources counts as one anchor.
        final Set<String> anchors = new LinkedHashSet<>();
        for (AlternativesSidecar.SourceEntry entry : own.sources().values()) {
            for (AlternativeHit hit : entry.hits()) {
                final String key = hit.dismissalKey();
                ownKeys.add(key);
                if (hit.confidence() == LocalAlternative.Confidence.SURE
                        && !hit.sameTrack() && hit.offers().isEmpty()
                        && eligibleSource.test(hit.source()) && !dismissedKeys.contains(key)) {
                    anchors.add(key);
                }
            }
        }
        // With no anchor there is nothing to relate through, so the index and the store are never
        // touched.
        if (anchors.isEmpty()) {
            return Result.none();
        }

        final List<String> candidates = relatedCandidates(current.id(), anchors, index);

        final List<Group> groups = new ArrayList<>();
        final Set<String> taken = new HashSet<>();
        int total = 0;
        int hiddenCount = 0;
        int examined = 0;
        for (String relatedId : candidates) {
            // Stops on whichever limit comes first: three groups, ten hits, or ten readable
            // sidecars.
            if (groups.size() >= MAX_RELATED_TRACKS || total >= MAX_HITS_TOTAL || examined >= MAX_RELATED_EXAMINED) {
                break;
            }
            // A missing sidecar does not count toward MAX_RELATED_EXAMINED, so deleted files
            // cannot use up the read budget.
            final Optional<AlternativesSidecar> side = store.read(relatedId);
            if (side.isEmpty()) {
                // The file was deleted out from under the index: stop returning it.
                index.forget(relatedId);
                continue;
            }
            // Counted before the anchor check, so stale and empty sidecars still use up the read
            // budget.
            examined++;
            final List<AlternativesSidecar.SourceEntry> related = new ArrayList<>(side.get().sources().values());
            // Shares an anchor in any source, even one that is ineligible or dismissed here.
            final boolean sharesAnchor = related.stream()
                    .flatMap(e -> e.hits().stream())
                    .anyMatch(h -> anchors.contains(h.dismissalKey()));
            if (!sharesAnchor) {
                // The index said "related", but the file no longer lists a shared alternative — its
                // stale content is not allowed to advertise anything in this panel.
                continue;
            }
            final List<AlternativeHit> shown = new ArrayList<>();
            // Room shrinks with the running total: after 8 hits, a track may add at most 2.
            final int room = Math.min(MAX_HITS_PER_TRACK, MAX_HITS_TOTAL - total);
            for (AlternativesSidecar.SourceEntry entry : inDisplayOrder(side.get().sources())) {
                for (AlternativeHit hit : entry.hits()) {
                    // Breaks only the inner loop; later sources are still walked, but each one
                    // stops at once.
                    if (shown.size() >= room) {
                        break;
                    }
                    final String key = hit.dismissalKey();
                    // The costly re-classification comes last, after the cheap set and flag
                    // checks.
                    if (!eligibleSource.test(hit.source())
                            || !hit.offers().isEmpty()
                            || hit.sameTrack()
                            || ownKeys.contains(key)
                            || taken.contains(key)
                            || !isSureMatch(current, hit)) {
                        continue;
                    }
                    // A dismissed hit is counted as hidden, not shown, and it takes no room. It is
                    // not marked taken, so the same key can be counted again under a later track.
                    if (dismissedKeys.contains(key)) {
                        hiddenCount++;
                        continue;
                    }
                    shown.add(hit);
                    taken.add(key);
                }
            }
            // A related track left with no showable hit gets no group and does not count toward
            // MAX_RELATED_TRACKS.
            if (shown.isEmpty()) {
                continue;
            }
            groups.add(new Group(relatedId, List.copyOf(shown)));
            total += shown.size();
        }
        return new Result(List.copyOf(groups), hiddenCount);
    }

    /**
     * Tracks to ask about, best first: most shared anchors, then by track id.
     */
    private static List<String> relatedCandidates(final String currentId,
                                                  final Set<String> anchors,
                                                  final AlternativesCacheIndex index) {
        // Number of anchors each other track shares with the current one; the current track is
        // left out.
        final Map<String, Integer> shared = new HashMap<>();
        for (String anchor : anchors) {
            for (String id : index.trackIdsOf(anchor)) {
                if (!id.equals(currentId)) {
                    shared.merge(id, 1, Integer::sum);
                }
            }
        }
        // Ties on count are broken by id, so the order does not depend on HashMap iteration.
        return shared.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .toList();
    }

    private static List<AlternativesSidecar.SourceEntry> inDisplayOrder(
            final Map<String, AlternativesSidecar.SourceEntry> sources) {
        // Sources are walked in the shared source order, not the map's own order, so hits come in
        // display order.
        return AlternativesSourceOrder.sorted(sources.entrySet(), Map.Entry::getKey).stream()
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Re-classifies a stored hit against the current track's title, artists and duration; only a
     * {@code SURE} match counts, so a hit written before a tag edit stops matching on its own.
     */
    private static boolean isSureMatch(final Track current, final AlternativeHit hit) {
        // A null stored duration stays null, and the matcher then leaves the duration out of the
        // comparison.
        return AlternativeMatcher.classify(
                        current.title(),
                        AlternativeRanker.currentArtists(current),
                        AlternativeRanker.currentSeconds(current),
                        hit.title(),
                        AlternativeMatcher.artistTokens(hit.artist()),
                        hit.durationSec() == null ? null : hit.durationSec().longValue())
                .map(m -> m.confidence() == LocalAlternative.Confidence.SURE)
                .orElse(false);
    }
}
