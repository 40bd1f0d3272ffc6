package fr.zalritia.diggo.core.tagsync;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Journal of tag writes, so the last run can be undone. Each entry holds the
 * file's synced tags as they were before the rewrite, and undo restores those
 * entries in reverse order.
 */
public final class TagSyncJournal {

    private static final Logger log = LoggerFactory.getLogger(TagSyncJournal.class);

    private static final TagSyncJournal INSTANCE = new TagSyncJournal();

    private final List<Entry> entries = new ArrayList<>();

    /** A rewritten file, with the tags it carried before. */
    public record Entry(String trackId, Path file, Map<FieldKey, String> originals) {

        public Entry {
            // A copy in insertion order, frozen, so later changes to the caller's map do not alter
            // what undo restores.
            originals = Collections.unmodifiableMap(new LinkedHashMap<>(originals));
        }
    }

    /** Outcome of {@link #undo}: files restored and files that could not be. */
    public record UndoReport(int restored, int failed) {
    }

    public static TagSyncJournal get() {
        return INSTANCE;
    }

    /** Starts a fresh journal — one run undoes as a whole. */
    public synchronized void begin() {
        // Dropping the previous run's entries here is what limits undo to the latest run. Call
        // begin() before the first record() of a run.
        entries.clear();
    }

    /** Records the pre-rewrite tags of a file the run is about to modify. */
    public synchronized void record(Entry entry) {
        entries.add(entry);
    }

    /** A snapshot of the recorded entries, in write order. */
    public synchronized List<Entry> entries() {
        return List.copyOf(entries);
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Restores every recorded file, newest first. Entries that were restored
     * are dropped; entries whose file could not be written are kept so the undo
     * can be retried.
     */
    public synchronized UndoReport undo(TagFileIo io) {
        int restored = 0;
        List<Entry> kept = new ArrayList<>();
        // Newest first, so when one file was recorded twice the older originals are written last
        // and win.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            try {
                io.write(entry.file(), entry.originals());
                restored++;
            } catch (IOException | RuntimeException e) {
                log.warn("Could not restore tags of {} ({}): {}", entry.file(), entry.trackId(), e.getMessage());
                // Inserting at the front keeps the kept entries in their original write order,
                // because the loop walks backwards. A retried undo then again restores newest
                // first.
                kept.add(0, entry);
            }
        }
        // Everything not kept is dropped, so a second undo after full success restores nothing.
        entries.clear();
        entries.addAll(kept);
        return new UndoReport(restored, kept.size());
    }
}
