package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.tagsync.TagSyncDirection;
import fr.zalritia.diggo.core.tagsync.TagSyncSnapshot;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the {@link TagSyncSnapshot} (one scan pass) to the page-scoped view model the template
 * renders. Template-facing strings (the field labels) are resolved through {@code Messages} here.
 */
public final class TagSyncView {

    private TagSyncView() {
    }

    /** One out-of-sync field of a track, with its sync direction. */
    public record Cell(String key, String label, String dbValue, String fileValue,
                       TagSyncDirection direction) {

        /**
         * What writing this cell in its direction does: "add" fills an empty target, "clear"
         * empties the target from an empty source, "modify" replaces one value with another.
         */
        public String change() {
            // The target is the side being written: the file for TO_FILE, Rekordbox otherwise. A
            // null target means "add" even when the source is null too.
            var target = direction == TagSyncDirection.TO_FILE ? fileValue : dbValue;
            var source = direction == TagSyncDirection.TO_FILE ? dbValue : fileValue;
            if (target == null) {
                return "add";
            } else if (source == null) {
                return "clear";
            }
            return "modify";
        }

        /** Whether the cell starts selected: every change but a clear. */
        public boolean checked() {
            // A clear starts unchecked, so emptying a value takes an explicit opt-in.
            return !"clear".equals(change());
        }

        /** A copy pointing the other way. */
        public Cell flipped() {
            // Values stay on their sides; only the direction turns, so change() is worked out
            // afresh against the new target.
            return new Cell(key, label, dbValue, fileValue, direction.flip());
        }
    }

    /** A drift row — one track and its differing fields. */
    public record Row(String trackId, String artist, String title, String path,
                      List<Cell> cells) {
    }

    /** A track whose file the scan could not read, with the reason. */
    public record Missing(String artist, String title, String path, String reason) {
    }

    /** A field chip with how many tracks drift on it, already localised. */
    public record Chip(String key, String label, int count) {
    }

    /**
     * trackCount is the number of out-of-sync tracks, while diffCount counts their differing
     * fields.
     */
    public record Page(int trackCount, int diffCount, int total, int skipped, String scannedAt,
                       boolean stale, boolean busy, int undoFiles, List<Chip> chips,
                       List<Row> rows, List<Missing> unreadable) {
    }

    public static Page of(TagSyncSnapshot snapshot, boolean stale, boolean busy, int undoFiles) {
        List<Row> rows = new ArrayList<>();
        // Counts per field across every row; these feed the chips below.
        Map<MetadataField, Integer> counts = new EnumMap<>(MetadataField.class);
        for (var diff : snapshot.outOfSync()) {
            var cells = new ArrayList<Cell>();
            for (var f : diff.fields()) {
                cells.add(new Cell(f.field().name(), label(f.field()),
                        f.dbValue(), f.fileValue(), f.defaultDirection()));
                counts.merge(f.field(), 1, Integer::sum);
            }
            rows.add(new Row(diff.trackId(), artistOf(diff.track()),
                    textOrEmpty(diff.track().title()), pathOf(diff.track()), List.copyOf(cells)));
        }
        // Chips follow the order of TagValues.SYNCED_FIELDS.
        var chips = new ArrayList<Chip>();
        // Walking SYNCED_FIELDS rather than the map keeps chip order fixed, and a field with no
        // drift gets no chip.
        for (var field : TagValues.SYNCED_FIELDS) {
            int count = counts.getOrDefault(field, 0);
            if (count > 0) {
                chips.add(new Chip(field.name(), label(field), count));
            }
        }
        var unreadable = new ArrayList<Missing>();
        for (var u : snapshot.unreadable()) {
            unreadable.add(new Missing(artistOf(u.track()), textOrEmpty(u.track().title()),
                    pathOf(u.track()), u.reason()));
        }
        String scannedAt = DisplayFormats.current().dateTime(snapshot.scannedAt());
        // Lists are copied, so the template receives lists it cannot change.
        return new Page(snapshot.outOfSyncCount(), snapshot.diffCount(), snapshot.total(),
                snapshot.skipped(), scannedAt, stale, busy, undoFiles, List.copyOf(chips),
                List.copyOf(rows), List.copyOf(unreadable));
    }

    private static String label(MetadataField field) {
        // The message key comes from the enum name in lower case with Locale.ROOT, so ARTIST reads
        // "cleanup.tags_sync.field.artist" in any JVM locale.
        return Messages.t("cleanup.tags_sync.field." + field.name().toLowerCase(Locale.ROOT));
    }

    private static String artistOf(Track track) {
        // A missing artist, a missing name and a missing path all render as "", never null.
        return track.artist() == null ? "" : textOrEmpty(track.artist().name());
    }

    private static String pathOf(Track track) {
        Path path = track.filePath();
        return path == null ? "" : path.toString();
    }

    private static String textOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
