package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.tagsync.PendingSync;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Pure view-model for the pending Rekordbox sync section. {@link #of} and
 * {@link #banner} return empty when there is nothing to show, so no trace of
 * the feature is rendered then. No Javalin/JTE types here.
 */
public final class PendingSyncView {

    private PendingSyncView() {
    }

    /**
     * One field line on a track: the file's value beside the current Rekordbox
     * value, and whether the two conflict. The {@code key} is the
     * {@link MetadataField} name.
     */
    public record Cell(String key, String label, String fileValue, String rekordboxValue, boolean conflict) {
    }

    /** One track in the section. */
    public record Row(String trackId, String artist, String title, String path, List<Cell> cells) {
    }

    /**
     * The whole section: track count, applicable and conflicting field counts,
     * whether applying is currently possible, and the rows.
     */
    public record Section(int trackCount, int applicable, int conflicts, boolean canApply, List<Row> rows) {
    }

    /**
     * Builds the full section from the tracks' states, keeping only fields to
     * apply or in conflict. Returns empty when nothing qualifies.
     */
    public static Optional<Section> of(List<PendingSync.TrackState> states, boolean canApply) {
        List<Row> rows = new ArrayList<>();
        int applicable = 0;
        int conflicts = 0;
        for (PendingSync.TrackState state : states) {
            List<Cell> cells = new ArrayList<>();
            for (PendingSync.FieldState f : state.fields()) {
                // Fields in any other state are neither shown nor counted.
                if (f.state() != PendingSync.State.APPLY && f.state() != PendingSync.State.CONFLICT) {
                    continue;
                }
                boolean conflict = f.state() == PendingSync.State.CONFLICT;
                cells.add(new Cell(f.field().name(), label(f.field()), f.file(), f.current(), conflict));
                if (conflict) {
                    conflicts++;
                } else {
                    applicable++;
                }
            }
            // A track with no pending or conflicting field gets no row, so trackCount counts only
            // tracks with something to show.
            if (cells.isEmpty()) {
                continue;
            }
            Track track = state.track();
            // A null artist, artist name or title becomes an empty string, so the template never
            // receives null.
            rows.add(new Row(state.trackId(),
                    track.artist() != null && track.artist().name() != null ? track.artist().name() : "",
                    track.title() == null ? "" : track.title(),
                    pathOf(track.filePath()),
                    List.copyOf(cells)));
        }
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Section(rows.size(), applicable, conflicts, canApply, List.copyOf(rows)));
    }

    /**
     * The single-track banner, rendered as a {@link Row}. Empty when the track
     * has nothing pending.
     */
    public static Optional<Row> banner(PendingSync.TrackState state) {
        // The banner never offers apply. getFirst cannot fail because one state yields at most one
        // row, and no rows gives empty.
        return of(List.of(state), false).map(section -> section.rows().getFirst());
    }

    private static String pathOf(final Path path) {
        return path == null ? "" : path.toString();
    }

    private static String label(MetadataField field) {
        return Messages.t("cleanup.tags_sync.field." + field.name().toLowerCase(Locale.ROOT));
    }
}
