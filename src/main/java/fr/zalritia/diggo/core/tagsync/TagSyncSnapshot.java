package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Result of one tag scan: every differing track with its field diffs.
 *
 * @param scannedAt   when the scan ran
 * @param total       tracks examined
 * @param skipped     tracks not eligible for tag sync (missing file, unsupported format)
 * @param outOfSync   tracks with at least one field difference
 * @param unreadable  eligible tracks whose file tags could not be read, with the reason
 * @param complete    false when the scan was cancelled before reading every track
 */
public record TagSyncSnapshot(Instant scannedAt,
                              int total,
                              int skipped,
                              List<TagDiff> outOfSync,
                              List<UnreadableTrack> unreadable,
                              boolean complete) {

    public TagSyncSnapshot {
        // Immutable copies; a null element in either list throws here.
        outOfSync = List.copyOf(outOfSync);
        unreadable = List.copyOf(unreadable);
    }

    /** Number of tracks with at least one field difference. */
    public int outOfSyncCount() {
        return outOfSync.size();
    }

    /** Total number of differing fields across all tracks. */
    public int diffCount() {
        // This counts fields, not tracks. Example: two tracks with 3 and 1 diffs give 4.
        return outOfSync.stream().mapToInt(diff -> diff.fields().size()).sum();
    }

    /**
     * The same snapshot minus every field diff matching {@code excluded}
     * (track id, field). Tracks left with no diff are dropped from the list;
     * unreadable tracks and counts, {@link #total} included, are kept untouched.
     */
    public TagSyncSnapshot without(BiPredicate<String, MetadataField> excluded) {
        List<TagDiff> kept = new ArrayList<>();
        for (TagDiff diff : outOfSync) {
            List<FieldDiff> fields = diff.fields().stream()
                    .filter(f -> !excluded.test(diff.trackId(), f.field()))
                    .toList();
            // Tracks left with no diffs disappear, but total and skipped keep their scan values,
            // so the counts no longer sum to the lists.
            if (!fields.isEmpty()) {
                kept.add(new TagDiff(diff.track(), fields));
            }
        }
        return new TagSyncSnapshot(scannedAt, total, skipped, kept, unreadable, complete);
    }

    /**
     * The same snapshot with the diff lists of the re-checked tracks replaced.
     * A track in {@code remaining} gets its fresh (possibly empty) diff list —
     * empty drops the track — and other tracks keep their scan values.
     */
    public TagSyncSnapshot withRecheck(Map<String, List<FieldDiff>> remaining) {
        List<TagDiff> updated = new ArrayList<>();
        for (TagDiff diff : outOfSync) {
            // A track absent from the map keeps its old diffs; only an explicitly empty list
            // removes it. Tracks not in the snapshot are never added, even when the map has diffs
            // for them.
            List<FieldDiff> fresh = remaining.get(diff.trackId());
            if (fresh == null) {
                updated.add(diff);
            } else if (!fresh.isEmpty()) {
                updated.add(new TagDiff(diff.track(), fresh));
            }
        }
        return new TagSyncSnapshot(scannedAt, total, skipped, updated, unreadable, complete);
    }
}
