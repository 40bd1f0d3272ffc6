package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.genre.DiscogsStyleLabel;
import fr.zalritia.diggo.lib.genre.GenreMappingDefaults;
import fr.zalritia.diggo.lib.genre.GenreMappingEntry;
import fr.zalritia.diggo.lib.genre.GenreMappingFold;
import fr.zalritia.diggo.lib.genre.GenreMappingOrigin;
import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class GenreMappingStore {

    private static final Logger log = LoggerFactory.getLogger(GenreMappingStore.class);
    private static final char SCOPE_SEPARATOR = '\u0000';
    /**
     * Hard cap on the number of remembered one-level undo snapshots; the oldest
     * are dropped beyond it.
     */
    private static final int UNDO_MAX = 20;

    /** How long an undo token stays redeemable after its save. */
    private static final Duration UNDO_TTL = Duration.ofMinutes(10);

    private static volatile GenreMappingStore instance =
            new GenreMappingStore(defaultPath());

    private final Path path;
    private final Clock clock;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private Map<String, GenreMappingEntry> entries = new LinkedHashMap<>();
    private GenreMappingResolver resolver = new GenreMappingResolver(List.of());
    /**
     * Undo tokens to their one-level snapshots, insertion-ordered so overflow
     * drops the oldest. Only ever touched under the write lock.
     */
    private final LinkedHashMap<String, UndoSnapshot> undoSnapshots = new LinkedHashMap<>();

    /** The state of one source's rows just before a single {@link #saveOne} edit. */
    private record UndoSnapshot(String foldedLabel, List<GenreMappingEntry> rows, Instant createdAt) {}

    public GenreMappingStore(Path path) {
        this(path, Clock.systemUTC());
    }

    /** Package-private: lets the clock used for undo-token expiry be supplied. */
    GenreMappingStore(Path path, Clock clock) {
        this.path = path;
        this.clock = clock;
        reload();
    }

    public static GenreMappingStore get() {
        return instance;
    }

    public static void init(Path path) {
        instance = new GenreMappingStore(path);
    }

    /** Test hook: replaces the instance with a fresh store at the default path. */
    public static void resetForTests() {
        instance = new GenreMappingStore(defaultPath());
    }

    public static Path defaultPath() {
        return DiggoPaths.genreMappingsFile();
    }

    /**
     * Thrown by the save methods when a mapping's target would form a chain
     * (a target that itself redirects, or a source that is another row's target)
     * or is a Discogs style label.
     */
    public static final class ChainedMappingException extends IllegalArgumentException {
        public ChainedMappingException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by the save methods when a mapping's sources overlap another mapping
     * of the <em>same</em> genre: two mappings of one genre may never share a source.
     */
    public static final class ScopeConflictException extends IllegalArgumentException {
        public ScopeConflictException(String message) {
            super(message);
        }
    }

    /**
     * The saved row plus an opaque one-level <b>undo</b> token. Redeeming the
     * token via {@link GenreMappingStore#undo} restores the affected folded
     * source's rows as they were before this edit. A token expires after
     * {@link #UNDO_TTL} or once more than {@link #UNDO_MAX} newer tokens exist.
     */
    public record SaveOneResult(GenreMappingEntry saved, String undoToken) {}

    public GenreMappingResolver resolver() {
        lock.readLock().lock();
        try {
            return resolver;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Stable key for an entry: the folded label alone when the mapping applies to
     * every source, otherwise the folded label plus the scope, so one genre can
     * hold several disjoint source scopes.
     */
    static String keyOf(GenreMappingEntry e) {
        String folded = GenreMappingFold.fold(e.sourceLabel());
        return e.everywhere() ? folded : folded + SCOPE_SEPARATOR + e.scopeKey();
    }

    /**
     * The key computed from raw row data. The scope is normalised the same way
     * entries normalise theirs, so the two agree on every row already stored.
     */
    static String keyOf(String label, Set<String> sources) {
        Set<String> normalised = GenreMappingEntry.normalizeSources(sources);
        String folded = GenreMappingFold.fold(label);
        if (normalised.isEmpty()) {
            return folded;
        }
        return folded + SCOPE_SEPARATOR + String.join(",", new TreeSet<>(normalised));
    }

    /** Adds or replaces an entry in memory (without persisting). */
    public void upsert(GenreMappingEntry entry) {
        lock.writeLock().lock();
        try {
            entries.put(keyOf(entry), entry);
            rebuildResolver();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Records a label seen on a recording with as-yet-undecided translation and
     * persists it, so the genre appears in the mapper for later mapping. If the
     * label is already known - default, previously discovered, or user-mapped -
     * the existing entry is returned unchanged. The persist call is synchronous;
     * use {@link #discoverAll(Collection)} for batches.
     */
    public GenreMappingEntry discover(String sourceLabel) {
        String key = GenreMappingFold.fold(sourceLabel);
        lock.writeLock().lock();
        try {
            GenreMappingEntry existing = entries.get(key);
            if (existing != null) {
                return existing;
            }
            GenreMappingEntry created = new GenreMappingEntry(
                    sourceLabel.trim(), "", GenreMappingOrigin.DISCOVERED);
            entries.put(key, created);
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries.remove(key);
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            return created;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Batched {@link #discover(String)}: adds every label not already known and
     * persists once. Returns how many new entries were created.
     */
    public int discoverAll(Collection<String> labels) {
        lock.writeLock().lock();
        try {
            Map<String, GenreMappingEntry> before = new LinkedHashMap<>(entries);
            int added = 0;
            for (String label : labels) {
                if (label == null || label.isBlank()) continue;
                String key = GenreMappingFold.fold(label);
                if (entries.containsKey(key)) continue;
                entries.put(key, new GenreMappingEntry(
                        label.trim(), "", GenreMappingOrigin.DISCOVERED));
                added++;
            }
            if (added == 0) return 0;
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries = before;
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            return added;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** All entries, sorted by source genre. */
    public List<GenreMappingEntry> entries() {
        lock.readLock().lock();
        try {
            List<GenreMappingEntry> sorted = new ArrayList<>(entries.values());
            sorted.sort(Comparator.comparing(GenreMappingEntry::sourceLabel,
                            String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(GenreMappingEntry::scopeKey));
            return List.copyOf(sorted);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Applies draft {@code diggo} values keyed by source label, each as an
     * everywhere-scoped target edit, and persists once. Returns how many
     * entries changed.
     */
    public int saveEdits(Map<String, String> diggoBySource) {
        List<GenreMappingEdit> edits = new ArrayList<>(diggoBySource.size());
        for (Map.Entry<String, String> edit : diggoBySource.entrySet()) {
            // The map form is the old blanket request: everywhere, target edit only.
            edits.add(new GenreMappingEdit(edit.getKey(), edit.getValue(), Set.of(), null));
        }
        return saveEdits(edits);
    }

    /**
     * Applies a batch of {@link GenreMappingEdit}s atomically and persists once,
     * under one lock, so readers never see a half-applied batch.
     *
     * <p>Edits that leave the stored state untouched are skipped. A move removes
     * the previous row first (a DEFAULT row may never be moved; a vacated
     * everywhere row falls back to its default, if any), then every edit writes
     * its destination as a USER row. A blank target on a scoped edit removes
     * that scoped row instead. A move into a scope displaces the overlapping
     * sources of sibling scoped rows of the same genre.
     *
     * <p>Returns how many rows were rewritten or removed. Throws
     * {@link ScopeConflictException} or {@link ChainedMappingException} -
     * mutating nothing - when the result would collide or chain.
     */
    public int saveEdits(List<GenreMappingEdit> edits) {
        lock.writeLock().lock();
        try {
            Map<String, GenreMappingEntry> before = new LinkedHashMap<>(entries);
            Map<String, GenreMappingEntry> working = new LinkedHashMap<>(entries);
            /* The previous row of each moved edit, captured in phase 1. Keyed
             * by identity so duplicate-looking edits stay distinct. */
            Map<GenreMappingEdit, GenreMappingEntry> movedRows = new IdentityHashMap<>();
            /* Keys written by this batch. */
            Set<String> putKeys = new HashSet<>();
            Set<String> changedKeys = new LinkedHashSet<>();
            /* Rows rewritten or removed by this batch - the count returned. */
            Set<String> affected = new LinkedHashSet<>();

            List<GenreMappingEdit> effective = new ArrayList<>(edits.size());
            for (GenreMappingEdit edit : edits) {
                if (edit.source().isEmpty() || isUnchanged(edit)) {
                    continue;
                }
                effective.add(edit);
            }

            /* Two edits in one batch landing on the same destination key
             * conflict when either of them is a move. Plain overwrites stay
             * last-wins. */
            Map<String, GenreMappingEdit> byDestination = new LinkedHashMap<>();
            for (GenreMappingEdit edit : effective) {
                String destination = keyOf(edit.source(), edit.sources());
                GenreMappingEdit other = byDestination.get(destination);
                if (other != null && (edit.isMove() || other.isMove())) {
                    throw scopeConflict(edit.source(), edit.sources(), other.sources());
                }
                byDestination.put(destination, edit);
            }
            /* Destination keys of every edit in the batch; displacement never
             * removes one of these. */
            Set<String> movedKeys = byDestination.keySet();

            /* Phase 1 - moves-away: vacate each moved edit's previous row. A
             * DEFAULT row may never be moved; a vacated everywhere row falls
             * back to its default, if any. */
            for (GenreMappingEdit edit : effective) {
                if (edit.source().isEmpty() || !edit.isMove()) {
                    continue;
                }
                String oldKey = keyOf(edit.source(), edit.previousSources());
                GenreMappingEntry old = working.get(oldKey);
                if (old == null) {
                    continue;
                }
                if (old.origin() == GenreMappingOrigin.DEFAULT) {
                    throw defaultMoveRejected(old.sourceLabel());
                }
                working.remove(oldKey);
                if (old.everywhere()) {
                    restoreDefaultIfAny(working, GenreMappingFold.fold(old.sourceLabel()));
                }
                movedRows.put(edit, old);
            }

            /* Phase 2 - writes. Each edit's destination is written as a USER
             * row, keeping the label case of the row it replaces or moves. */
            for (GenreMappingEdit edit : effective) {
                String diggo = edit.diggo();
                Set<String> sources = edit.sources();
                String newKey = keyOf(edit.source(), sources);
                GenreMappingEntry existing = working.get(newKey);
                GenreMappingEntry moved = movedRows.get(edit);

                if (!sources.isEmpty() && diggo.isEmpty()) {
                    /* A scoped blank target clears that scope: remove the
                     * non-default row there (a pure move has already vacated
                     * its previous slot). */
                    if (existing != null && existing.origin() != GenreMappingOrigin.DEFAULT) {
                        working.remove(newKey);
                        affected.add(newKey);
                    }
                    if (moved != null) {
                        affected.add(newKey);
                    }
                    continue;
                }
                String label = moved != null
                        ? moved.sourceLabel()
                        : existing != null ? existing.sourceLabel() : edit.source();

                if (!edit.isMove() && existing != null && diggo.equals(existing.diggoGenre().trim())) {
                    // Target unchanged: nothing to write.
                    continue;
                }
                if (edit.isMove() && !sources.isEmpty()) {
                    displaceScopedOccupants(working, label, newKey, sources, movedKeys, affected);
                }
                working.put(newKey, new GenreMappingEntry(label, diggo, GenreMappingOrigin.USER, sources));
                putKeys.add(newKey);
                changedKeys.add(newKey);
                affected.add(newKey);
            }

            /* Scoped rows of every changed genre must stay pairwise disjoint;
             * any overlap left rejects the whole batch. */
            Set<String> changedLabels = new LinkedHashSet<>();
            for (String key : changedKeys) {
                GenreMappingEntry row = working.get(key);
                if (row != null) {
                    changedLabels.add(GenreMappingFold.fold(row.sourceLabel()));
                }
            }
            for (String folded : changedLabels) {
                List<GenreMappingEntry> scoped = working.values().stream()
                        .filter(e -> !e.everywhere())
                        .filter(e -> GenreMappingFold.fold(e.sourceLabel()).equals(folded))
                        .toList();
                for (int i = 0; i < scoped.size(); i++) {
                    for (int j = i + 1; j < scoped.size(); j++) {
                        Set<String> common = commonSources(scoped.get(i).sources(), scoped.get(j).sources());
                        if (!common.isEmpty()) {
                            throw new ScopeConflictException("'" + scoped.get(i).sourceLabel()
                                    + "': source '" + common.iterator().next()
                                    + "' is already used by another mapping of this genre");
                        }
                    }
                }
            }

            if (affected.isEmpty()) {
                return 0;
            }
            rejectChains(working, changedKeys);

            entries = working;
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries = before;
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            return affected.size();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A <b>single-decision</b> save: writes one USER mapping for the edit's
     * source and scope and persists. Source and target must not be blank.
     *
     * <p>On a move the previous row is deleted (a DEFAULT row may never be
     * moved; a vacated everywhere row falls back to its default, if any).
     * Sibling scoped rows of the same genre overlapping the new scope lose the
     * overlapping sources, and disappear if none remain. Chains are rejected
     * before anything is committed.
     *
     * @return the saved entry plus an opaque, this-source-only undo token.
     */
    public SaveOneResult saveOne(GenreMappingEdit edit) {
        if (edit.source().isEmpty()) {
            throw new IllegalArgumentException("source is blank");
        }
        if (edit.diggo().isEmpty()) {
            throw new IllegalArgumentException("diggo is blank");
        }
        lock.writeLock().lock();
        try {
            String foldedLabel = GenreMappingFold.fold(edit.source());
            // Capture the pre-edit state of this source's rows (any scope) for Undo,
            // before anything is mutated.
            List<GenreMappingEntry> snapshotRows = entries.values().stream()
                    .filter(e -> GenreMappingFold.fold(e.sourceLabel()).equals(foldedLabel))
                    .toList();

            Map<String, GenreMappingEntry> before = new LinkedHashMap<>(entries);
            Map<String, GenreMappingEntry> working = new LinkedHashMap<>(entries);

            String movedLabel = null; // non-null once a move vacated its identity
            if (edit.isMove()) {
                String oldKey = keyOf(edit.source(), edit.previousSources());
                GenreMappingEntry old = working.get(oldKey);
                if (old != null) {
                    if (old.origin() == GenreMappingOrigin.DEFAULT) {
                        throw defaultMoveRejected(old.sourceLabel());
                    }
                    // Vacate the slot.
                    movedLabel = old.sourceLabel();
                    working.remove(oldKey);
                    if (old.everywhere()) {
                        // A vacated everywhere row falls back to its default, if any.
                        restoreDefaultIfAny(working, foldedLabel);
                    }
                }
            }

            Set<String> sources = edit.sources();
            String newKey = keyOf(edit.source(), sources);
            String label = movedLabel != null
                    ? movedLabel
                    : storedLabel(working, foldedLabel, edit.source());
            if (!sources.isEmpty()) {
                // Shrink any sibling scoped mapping of the same genre overlapping
                // the new scope; siblings left without sources are removed.
                List<GenreMappingEntry> overlapping = working.entrySet().stream()
                        .filter(en -> !en.getKey().equals(newKey))
                        .map(Map.Entry::getValue)
                        .filter(row -> !row.everywhere()
                                && GenreMappingFold.fold(row.sourceLabel()).equals(foldedLabel)
                                && !commonSources(row.sources(), sources).isEmpty())
                        .toList();
                for (GenreMappingEntry row : overlapping) {
                    working.remove(keyOf(row));
                    Set<String> remaining = new TreeSet<>(row.sources());
                    remaining.removeAll(sources);
                    if (!remaining.isEmpty()) {
                        GenreMappingEntry shrunk = row.withSources(remaining);
                        working.put(keyOf(shrunk), shrunk);
                    }
                }
            }
            GenreMappingEntry saved = new GenreMappingEntry(
                    label, edit.diggo(), GenreMappingOrigin.USER, sources);
            working.put(newKey, saved);
            rejectChains(working, Set.of(newKey));

            entries = working;
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries = before;
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            // Only a successfully-persisted edit arms an Undo token.
            String token = UUID.randomUUID().toString();
            undoSnapshots.put(token, new UndoSnapshot(foldedLabel, snapshotRows, clock.instant()));
            // Bounded memory: drop the oldest one-level snapshots beyond the cap.
            var oldest = undoSnapshots.keySet().iterator();
            while (undoSnapshots.size() > UNDO_MAX) {
                oldest.next();
                oldest.remove();
            }
            log.debug("Saved genre mapping '{}' (scope: {})", label,
                    saved.everywhere() ? "every source" : saved.scopeKey());
            return new SaveOneResult(saved, token);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Reverses one {@link #saveOne} by restoring its one-level snapshot - replacing
     * EVERY stored row for the folded source with the snapshotted (pre-edit) rows,
     * so edit + undo is exactly back-to-start. Returns {@code true} if the token was
     * redeemed, {@code false} if it is unknown or has aged past {@link #UNDO_TTL}
     * (an expired token is also evicted). A failed write rolls the in-memory state
     * back and leaves the token redeemable.
     */
    public boolean undo(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        lock.writeLock().lock();
        try {
            UndoSnapshot snapshot = undoSnapshots.get(token);
            if (snapshot == null) {
                return false;
            }
            if (clock.instant().isAfter(snapshot.createdAt().plus(UNDO_TTL))) {
                // Aged out of the redemption window - evict and refuse.
                undoSnapshots.remove(token);
                return false;
            }
            Map<String, GenreMappingEntry> before = new LinkedHashMap<>(entries);
            Map<String, GenreMappingEntry> working = new LinkedHashMap<>(entries);
            // Replace EVERY stored row for the folded source (default, moved, or added);
            // the snapshot rows re-add anything the edit removed (a previous slot
            // vacated by a move, a shrunk sibling scope).
            working.values().removeIf(e -> GenreMappingFold.fold(e.sourceLabel()).equals(snapshot.foldedLabel()));
            for (GenreMappingEntry row : snapshot.rows()) {
                working.put(keyOf(row), row);
            }
            // If persist() throws, 'entries' is reverted and the token stays stored.
            entries = working;
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries = before;
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            undoSnapshots.remove(token);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The label a fresh row should keep on save: the case of the everywhere row
     * for the folded source if there is one, else of any row with the same fold,
     * else the case the user typed.
     */
    private static String storedLabel(Map<String, GenreMappingEntry> table, String foldedLabel, String source) {
        GenreMappingEntry global = table.get(foldedLabel);
        if (global != null) {
            return global.sourceLabel();
        }
        for (GenreMappingEntry row : table.values()) {
            if (GenreMappingFold.fold(row.sourceLabel()).equals(foldedLabel)) {
                return row.sourceLabel();
            }
        }
        return source;
    }

    /** Puts the default mapping for {@code foldedLabel} back into the table, when one exists. */
    private static void restoreDefaultIfAny(Map<String, GenreMappingEntry> table, String foldedLabel) {
        for (GenreMappingEntry fallback : GenreMappingDefaults.load()) {
            if (GenreMappingFold.fold(fallback.sourceLabel()).equals(foldedLabel)) {
                table.put(foldedLabel, fallback);
                return;
            }
        }
    }

    /** Whether applying {@code edit} would leave the stored state untouched. */
    private boolean isUnchanged(GenreMappingEdit edit) {
        if (edit.isMove()) {
            return false; // a move is a change even when the rest is textually equal
        }
        if (!edit.sources().isEmpty() && edit.diggo().isEmpty()) {
            return false; // a scoped clear is always applied
        }
        GenreMappingEntry row = entries.get(keyOf(edit.source(), edit.sources()));
        return row != null && edit.diggo().equals(
                row.diggoGenre() == null ? "" : row.diggoGenre().trim());
    }

    /**
     * A move resolves around overlaps instead of rejecting: every other scoped
     * row of the same genre sharing a source with the requested scope loses
     * those sources, and is removed if none remain. Rows at {@code newKey} or at
     * a key in {@code movedKeys} are never displaced. Every displaced row's key
     * is added to {@code affected}.
     */
    private static void displaceScopedOccupants(Map<String, GenreMappingEntry> working,
                                                String label, String newKey,
                                                Set<String> sources, Set<String> movedKeys,
                                                Set<String> affected) {
        String folded = GenreMappingFold.fold(label);
        int displaced = 0;
        for (GenreMappingEntry row : new ArrayList<>(working.values())) {
            String rowKey = keyOf(row);
            if (!row.everywhere()
                    && !rowKey.equals(newKey)
                    && !movedKeys.contains(rowKey)
                    && GenreMappingFold.fold(row.sourceLabel()).equals(folded)
                    && !commonSources(row.sources(), sources).isEmpty()) {
                working.remove(rowKey);
                affected.add(rowKey);
                displaced++;
                Set<String> remaining = new TreeSet<>(row.sources());
                remaining.removeAll(sources);
                if (!remaining.isEmpty()) {
                    GenreMappingEntry shrunk = row.withSources(remaining);
                    working.put(keyOf(shrunk), shrunk);
                }
            }
        }
        if (displaced > 0) {
            log.debug("Move of '{}' to scope {} displaced {} row(s)", label, sources, displaced);
        }
    }

    private static Set<String> commonSources(Set<String> a, Set<String> b) {
        Set<String> common = new TreeSet<>(a);
        common.retainAll(b);
        return common;
    }

    private static IllegalArgumentException defaultMoveRejected(String label) {
        return new IllegalArgumentException(
                "'" + label + "' is a default mapping: it cannot be moved to another scope");
    }

    /** The collision to report for a requested scope against an existing row. */
    private static ScopeConflictException scopeConflict(String label, Set<String> existingScope,
                                                        Set<String> wantedScope) {
        Set<String> common = commonSources(existingScope, wantedScope);
        if (common.isEmpty()) {
            return new ScopeConflictException("'" + label + "': "
                    + "a mapping for every source already exists");
        }
        return new ScopeConflictException("'" + label + "': source '"
                + common.iterator().next() + "' is already used by another mapping of this genre");
    }

    /** True when a row's diggo genuinely redirects it to a different genre. */
    private static boolean redirects(GenreMappingEntry row) {
        String target = row.diggoGenre() == null ? "" : row.diggoGenre().trim();
        return !target.isEmpty()
                && !GenreMappingFold.fold(target).equals(GenreMappingFold.fold(row.sourceLabel()));
    }

    /**
     * Validates the changed rows: a target may not be a Discogs style label, a
     * redirecting row may not aim at a label that itself redirects, and a
     * redirecting row's source may not be another redirecting row's target
     * (both directions of "A &rarr; B" + "B &rarr; C"). Rows whose source is a
     * Discogs style label are exempt from the chain checks.
     */
    private static void rejectChains(Map<String, GenreMappingEntry> table, Set<String> changedKeys) {
        for (String key : changedKeys) {
            GenreMappingEntry row = table.get(key);
            if (row == null) continue;
            rejectStyleLabelTarget(row);
        }
        // Forward: a redirecting row may not aim at a label that redirects.
        for (String key : changedKeys) {
            GenreMappingEntry row = table.get(key);
            if (row == null) continue;
            rejectTargetThatRedirects(table, row);
        }
        // Backward: a redirecting row's source may not be another row's target.
        for (String key : changedKeys) {
            GenreMappingEntry row = table.get(key);
            if (row == null) continue;
            rejectSourceThatIsATarget(table, key, row);
        }
    }

    /** Rejects a row whose target is a Discogs style label: a diggo target must be a genre. */
    private static void rejectStyleLabelTarget(GenreMappingEntry row) {
        String target = row.diggoGenre() == null ? "" : row.diggoGenre().trim();
        if (DiscogsStyleLabel.isStyleLabel(target)) {
            throw new ChainedMappingException("'" + row.sourceLabel()
                    + "' \u2192 '" + target + "': a Discogs style label cannot be a genre");
        }
    }

    private static void rejectTargetThatRedirects(Map<String, GenreMappingEntry> table, GenreMappingEntry row) {
        if (!redirects(row) || isDiscogsStyleSource(row)) {
            return;
        }
        String target = row.diggoGenre().trim();
        String foldedTarget = GenreMappingFold.fold(target);
        for (GenreMappingEntry next : table.values()) {
            if (!GenreMappingFold.fold(next.sourceLabel()).equals(foldedTarget) || !redirects(next)
                    || isDiscogsStyleSource(next)) {
                continue;
            }
            throw new ChainedMappingException("'" + row.sourceLabel()
                    + "' \u2192 '" + target + "', but '" + target + "' is itself mapped to '"
                    + next.diggoGenre().trim() + "'");
        }
    }

    private static void rejectSourceThatIsATarget(Map<String, GenreMappingEntry> table, String key, GenreMappingEntry row) {
        if (!redirects(row) || isDiscogsStyleSource(row)) {
            return;
        }
        String foldedLabel = GenreMappingFold.fold(row.sourceLabel());
        for (Map.Entry<String, GenreMappingEntry> candidate : table.entrySet()) {
            GenreMappingEntry other = candidate.getValue();
            if (candidate.getKey().equals(key)
                    || !redirects(other) || isDiscogsStyleSource(other)
                    || !GenreMappingFold.fold(other.diggoGenre().trim()).equals(foldedLabel)) {
                continue;
            }
            throw new ChainedMappingException("'" + other.sourceLabel()
                    + "' \u2192 '" + row.sourceLabel() + "', but '" + row.sourceLabel()
                    + "' is itself mapped to '" + row.diggoGenre().trim() + "'");
        }
    }

    private static boolean isDiscogsStyleSource(GenreMappingEntry row) {
        return DiscogsStyleLabel.isStyleLabel(row.sourceLabel());
    }

    /**
     * Restores the everywhere row for the label to its default mapping; without a
     * default, a non-blank user row becomes an undecided discovered row. Returns
     * {@code false} when there was nothing to reset.
     */
    public boolean resetToDefault(String sourceLabel) {
        String key = GenreMappingFold.fold(sourceLabel);
        GenreMappingEntry fallback = GenreMappingDefaults.load().stream()
                .filter(e -> GenreMappingFold.fold(e.sourceLabel()).equals(key))
                .findFirst()
                .orElse(null);
        lock.writeLock().lock();
        try {
            Map<String, GenreMappingEntry> before = new LinkedHashMap<>(entries);
            GenreMappingEntry restored;
            if (fallback != null) {
                restored = fallback;
            } else {
                GenreMappingEntry existing = entries.get(key);
                if (existing == null || existing.origin() == GenreMappingOrigin.DEFAULT
                        || existing.diggoGenre() == null || existing.diggoGenre().isBlank()) {
                    return false;
                }
                restored = new GenreMappingEntry(existing.sourceLabel(), "",
                        GenreMappingOrigin.DISCOVERED);
            }
            entries.put(key, restored);
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries = before;
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Scoped flavour of {@link #resetToDefault(String)}: removes ONLY the row for
     * {@code sourceLabel} in exactly the given scope, leaving sibling scopes and
     * the everywhere row untouched.
     *
     * <p>Passing an <em>empty</em> scope is exactly an everywhere reset, and delegates
     * to {@link #resetToDefault(String)}.
     *
     * @return {@code true} only when a row at that exact scope was removed;
     *         {@code false} if no row matched, in which case nothing is persisted.
     */
    public boolean resetToDefault(String sourceLabel, Set<String> sources) {
        Set<String> scope = GenreMappingEntry.normalizeSources(sources);
        if (scope.isEmpty()) {
            return resetToDefault(sourceLabel);
        }
        String key = keyOf(sourceLabel, scope);
        lock.writeLock().lock();
        try {
            if (!entries.containsKey(key)) {
                return false;
            }
            Map<String, GenreMappingEntry> before = new LinkedHashMap<>(entries);
            entries.remove(key);
            rebuildResolver();
            try {
                persist();
            } catch (IOException e) {
                entries = before;
                rebuildResolver();
                throw new IllegalStateException("Failed to save genre mappings: " + path, e);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Explicit persist of the current state. */
    public void save() {
        lock.writeLock().lock();
        try {
            persist();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save genre mappings: " + path, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Re-reads defaults and the user mapping file, discarding in-memory state. */
    public void reload() {
        lock.writeLock().lock();
        try {
            Map<String, GenreMappingEntry> merged = new LinkedHashMap<>();
            for (GenreMappingEntry e : GenreMappingDefaults.load()) {
                merged.put(keyOf(e), e);
            }
            for (GenreMappingEntry e : loadUserFile()) {
                String key = keyOf(e);
                // A blank DISCOVERED row never shadows a default stored under the same key.
                if (e.origin() == GenreMappingOrigin.DISCOVERED
                        && (e.diggoGenre() == null || e.diggoGenre().isBlank())
                        && merged.containsKey(key)
                        && merged.get(key).origin() == GenreMappingOrigin.DEFAULT) {
                    continue;
                }
                merged.put(key, e);
            }
            entries = merged;
            rebuildResolver();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void rebuildResolver() {
        resolver = new GenreMappingResolver(new ArrayList<>(entries.values()));
    }

    /**
     * Reads the user-decision file. A missing file is the normal first-run state and
     * means "no user decisions yet". An unreadable or structurally invalid file
     * (corrupt YAML, a wrong root shape, a missing {@code mappings} list, an
     * IO failure) is recovered from rather than propagated: a bad file degrades to
     * "no user decisions" (the defaults still apply via {@link #reload()}), and a
     * copy of it is kept. A malformed row inside an otherwise valid file is skipped,
     * so one bad entry never discards the rest. Errors other than IO and runtime
     * exceptions propagate.
     */
    private List<GenreMappingEntry> loadUserFile() {
        if (!Files.exists(path)) {
            return List.of();
        }
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(in);
            if (root == null) {
                return List.of();
            }
            if (!(root instanceof Map<?, ?> map) || !(map.get("mappings") instanceof List<?> rows)) {
                throw new IllegalStateException("expected a top-level 'mappings' list");
            }
            List<GenreMappingEntry> loaded = new ArrayList<>(rows.size());
            for (Object rowObj : rows) {
                if (!(rowObj instanceof Map<?, ?> row) || row.get("source") == null) {
                    continue;
                }
                String source = row.get("source").toString();
                if (source.isBlank()) {
                    continue;
                }
                Object diggo = row.get("diggo");
                loaded.add(new GenreMappingEntry(source, diggo == null ? "" : diggo.toString(),
                        parseOrigin(row.get("origin")), parseSources(row.get("sources"))));
            }
            return loaded;
        } catch (IOException | RuntimeException e) {
            log.warn("Ignoring unreadable genre mappings file {} (using defaults): {}",
                    path, e.toString());
            backupCorruptFile();
            return List.of();
        }
    }

    /**
     * Keeps a <b>copy</b> of a damaged mappings file. The original is left in
     * place: the next successful write overwrites it anyway, and until then a fix by
     * hand stays possible. Best-effort: a copy failure must not mask the warning.
     */
    private void backupCorruptFile() {
        Path corrupt = path.resolveSibling(path.getFileName() + ".corrupt");
        try {
            Files.copy(path, corrupt, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            log.debug("Could not keep a copy of the unreadable genre mappings file: {}", e.toString());
        }
    }

    /**
     * Reads the {@code sources} of a user-file mapping, tolerating both the block-list
     * shape the store writes and a comma-separated string (see
     * {@link GenreMappingEntry#normalizeSources}). Anything else means "every source".
     */
    private static Set<String> parseSources(Object raw) {
        if (raw instanceof List<?> list) {
            List<String> ids = new ArrayList<>(list.size());
            for (Object id : list) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
            return GenreMappingEntry.normalizeSources(ids);
        }
        if (raw instanceof String text) {
            return GenreMappingEntry.normalizeSources(List.of(text.split(",")));
        }
        return Set.of();
    }

    private static GenreMappingOrigin parseOrigin(Object raw) {
        if (raw != null && "DISCOVERED".equalsIgnoreCase(raw.toString())) {
            return GenreMappingOrigin.DISCOVERED;
        }
        return GenreMappingOrigin.USER;
    }

    /**
     * Writes only the user-decision entries (origin {@code USER} or
     * {@code DISCOVERED}) to disk, leaving factory defaults out of the file.
     * On reload defaults are re-added on top so they continue to apply.
     */
    private void persist() throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (GenreMappingEntry e : entries.values()) {
            if (e.origin() == GenreMappingOrigin.DEFAULT) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("source", e.sourceLabel());
            row.put("diggo", e.diggoGenre() == null ? "" : e.diggoGenre());
            row.put("origin", e.origin().name());
            if (!e.everywhere()) {
                // emitted only when scoped, so an everywhere row stays exactly
                // three fields
                row.put("sources", new ArrayList<>(new TreeSet<>(e.sources())));
            }
            rows.add(row);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("mappings", rows);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);

        // Atomic write: dump to a sibling temp file, then move it over the
        // target, so a crash mid-write leaves the previous file intact.
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, out);
        }
        try {
            Files.move(temp, path,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
