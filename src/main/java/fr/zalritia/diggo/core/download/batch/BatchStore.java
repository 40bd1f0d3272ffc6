package fr.zalritia.diggo.core.download.batch;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * In-memory store of batch progression. Each batch's state is synchronized;
 * records for unknown batches or tracks, and repeated records, are ignored.
 */
public final class BatchStore {

    private final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    /**
     * Registers a new batch.
     *
     * @param items the batch's items
     * @param mode  processing mode chosen in the preview
     * @return the new batch id
     */
    public String create(List<BatchItem> items, BatchMode mode) {
        // A random UUID per batch, so concurrent batches never share state.
        String id = UUID.randomUUID().toString();
        // mode is not stored; the store tracks only progression.
        states.put(id, new State(items));
        return id;
    }

    /**
     * Consistent view of a batch's progression.
     *
     * @param id batch id
     * @return the snapshot, empty for an unknown batch
     */
    public Optional<BatchSnapshot> snapshot(String id) {
        return Optional.ofNullable(states.get(id)).map(State::snapshot);
    }

    /** The track was downloaded from its source. Ignored for a skipped or cached track. */
    public void recordDownloaded(String id, String trackId) {
        apply(id, state -> state.downloaded(trackId));
    }

    /** The track was imported into the library. Ignored for a skipped track. */
    public void recordImported(String id, String trackId) {
        apply(id, state -> state.imported(trackId));
    }

    /** The track was analysed. Ignored for a skipped track. */
    public void recordAnalysed(String id, String trackId) {
        apply(id, state -> state.analysed(trackId));
    }

    /** The track was excluded before download. */
    public void recordSkipped(String id, String trackId) {
        apply(id, state -> state.skipped(trackId));
    }

    /** The track's file was taken from the prefetch cache. Ignored for a skipped track. */
    public void recordCached(String id, String trackId) {
        apply(id, state -> state.cached(trackId));
    }

    /** Marks a track as failed, without detail. Ignored for a skipped track. */
    public void recordFailed(String id, String trackId, FailureReason reason) {
        recordFailed(id, trackId, reason, "");
    }

    /** Marks a track as failed with a technical detail. Ignored for a skipped track. */
    public void recordFailed(String id, String trackId, FailureReason reason, String detail) {
        apply(id, state -> state.failed(trackId, reason, detail));
    }

    /** Forgets a batch. */
    public void remove(String id) {
        states.remove(id);
    }

    /** Applies an update to a batch's state, if the batch is known. */
    private void apply(String id, Consumer<State> action) {
        State state = states.get(id);
        if (state != null) {
            action.accept(state);
        }
    }

    /** Progression of one batch. */
    private static final class State {

        private final int itemCount;
        private final Map<String, BatchItem> items = new HashMap<>();
        private final Set<String> downloaded = new HashSet<>();
        private final Set<String> cached = new HashSet<>();
        private final Set<String> imported = new HashSet<>();
        private final Set<String> analysed = new HashSet<>();
        private final Set<String> skipped = new HashSet<>();
        private final Set<String> failed = new HashSet<>();
        private final List<BatchFailure> failures = new ArrayList<>();
        private final List<String> importedIds = new ArrayList<>();
        /** Title of the last track recorded at each stage. */
        private final Map<BatchStage, String> latestTitles = new EnumMap<>(BatchStage.class);
        private BatchCounters counters = BatchCounters.zero();

        State(List<BatchItem> items) {
            this.itemCount = items.size();
            for (BatchItem item : items) {
                this.items.put(item.trackId(), item);
            }
        }

        synchronized void downloaded(String trackId) {
            BatchItem item = items.get(trackId);
            // A track served from the cache never counts as downloaded, keeping downloaded and
            // cached disjoint for the import-waiting figure.
            if (item == null || skipped.contains(trackId) || cached.contains(trackId)
                    || !downloaded.add(trackId)) {
                return;
            }
            counters = counters.withDownloaded();
            latestTitles.put(BatchStage.DOWNLOAD, item.title());
        }

        synchronized void cached(String trackId) {
            BatchItem item = items.get(trackId);
            if (item == null || skipped.contains(trackId) || !cached.add(trackId)) {
                return;
            }
            counters = counters.withCached();
            // A cache hit shows as the download stage's latest track.
            latestTitles.put(BatchStage.DOWNLOAD, item.title());
        }

        synchronized void imported(String trackId) {
            BatchItem item = items.get(trackId);
            // The set add doubles as a duplicate check, so importedIds holds each id once, in
            // first-import order.
            if (item == null || skipped.contains(trackId) || !imported.add(trackId)) {
                return;
            }
            importedIds.add(trackId);
            counters = counters.withImported();
            latestTitles.put(BatchStage.IMPORT, item.title());
        }

        synchronized void analysed(String trackId) {
            BatchItem item = items.get(trackId);
            if (item == null || skipped.contains(trackId) || !analysed.add(trackId)) {
                return;
            }
            counters = counters.withAnalysed();
            latestTitles.put(BatchStage.ANALYSE, item.title());
        }

        synchronized void skipped(String trackId) {
            // Skipping is checked only against known ids; later records for a skipped track are
            // then ignored by the other transitions.
            if (!items.containsKey(trackId) || !skipped.add(trackId)) {
                return;
            }
            counters = counters.withSkipped();
        }

        synchronized void failed(String trackId, FailureReason reason, String detail) {
            BatchItem item = items.get(trackId);
            // Only the first failure of a track is kept, so the recap holds one entry per track.
            if (item == null || skipped.contains(trackId) || !failed.add(trackId)) {
                return;
            }
            failures.add(new BatchFailure(trackId, item.title(), reason, detail));
            counters = counters.withFailed();
        }

        synchronized BatchSnapshot snapshot() {
            Map<BatchStage, Integer> inProgress = new EnumMap<>(BatchStage.class);
            inProgress.put(BatchStage.DOWNLOAD, 0);
            // Files ready but not yet imported nor failed.
            inProgress.put(BatchStage.IMPORT, Math.max(0,
                    counters.downloaded() + counters.cached() - counters.imported() - counters.failed()));
            inProgress.put(BatchStage.ANALYSE, Math.max(0,
                    counters.imported() - counters.analysed()));
            // Passed live collections are copied by the BatchSnapshot constructor while this lock
            // is held.
            return new BatchSnapshot(itemCount, counters, failures, importedIds, latestTitles, inProgress);
        }
    }
}
