package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.RenameAuto;
import fr.zalritia.diggo.lib.web.TrackScoreHints.Field;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The per-field Diggoscore hint index the metadata editor lights up from, aggregated
 * over the editor's selection.
 *
 * <p>For the selected tracks the index keeps, per {@link TrackScoreHints.Field}: the union
 * of the reason texts (tooltip source), how many tracks of the selection it
 * concerns, and whether the field is empty on at least one of them.
 * Fields without an editor mapping yield no hint, so every lookup is {@link Optional}.</p>
 *
 * <p>The file-relevance flags ({@link #FILE_FLAGS}: path / bitrate / duplicates)
 * concern no editor control; the path reasons are read back as
 * {@link TrackEditorView.FileFlag}.</p>
 */
final class EditorScoreHints {

    /**
     * One hinted field as the editor view shows it: whether the field needs a fill,
     * how many selected tracks the hint concerns out of how many, and the tooltip
     * text (the reasons; plus a count qualifier on a multi-track selection).
     */
    record FieldHint(boolean missing, int affected, int total, String tooltip) {}

    /** The file-relevance fields, which have no editor control of their own. */
    private static final Set<Field> FILE_FLAGS =
            Set.of(Field.FILE, Field.BITRATE, Field.DUPLICATES);

    private final int total;
    private final Map<Field, Set<String>> messages;
    private final Map<Field, Integer> affected;
    private final Map<Field, Boolean> missing;

    private EditorScoreHints(int total,
            Map<Field, Set<String>> messages, Map<Field, Integer> affected,
            Map<Field, Boolean> missing) {
        this.total = total;
        this.messages = messages;
        this.affected = affected;
        this.missing = missing;
    }

    /**
     * Aggregates the per-track hint sets by field over {@code tracks}, in their order.
     * {@code hintsById} carries the hints keyed by track id.
     */
    static EditorScoreHints of(List<Track> tracks, Map<String, TrackScoreHints> hintsById) {
        Map<Field, Set<String>> messages = new EnumMap<>(Field.class);
        Map<Field, Integer> affected = new EnumMap<>(Field.class);
        Map<Field, Boolean> missing = new EnumMap<>(Field.class);
        for (Track t : tracks) {
            TrackScoreHints hints = hintsById.get(t.id());
            if (hints == null || hints.isEmpty()) {
                continue;
            }
            Set<Field> seen = new LinkedHashSet<>();
            for (TrackScoreHints.Reason r : hints.reasons()) {
                messages.computeIfAbsent(r.field(), k -> new LinkedHashSet<>()).add(r.message());
                if (seen.add(r.field())) {
                    affected.merge(r.field(), 1, Integer::sum);
                    boolean empty = isEmptyValue(r.field(), t);
                    missing.merge(r.field(), empty, Boolean::logicalOr);
                }
            }
        }
        return new EditorScoreHints(tracks.size(), messages, affected, missing);
    }

    /**
     * Whether the field carries no value on the track. Fields without an editor
     * mapping always read as missing.
     */
    private static boolean isEmptyValue(Field field, Track t) {
        MetadataField mf = editorField(field);
        if (mf == null) {
            return true;
        }
        String value = mf.displayValue(t);
        return value == null || value.isBlank();
    }

    /** The editor control for a hinted field, {@code null} when there is none. */
    private static MetadataField editorField(Field field) {
        return switch (field) {
            case TITLE -> MetadataField.TITLE;
            case ARTIST -> MetadataField.ARTIST;
            case GENRE -> MetadataField.GENRE;
            case BPM -> MetadataField.BPM;
            case KEY -> MetadataField.KEY;
            case YEAR -> MetadataField.YEAR;
            case RATING -> MetadataField.RATING;
            case ARTWORK, FILE, BITRATE, DUPLICATES -> null;
        };
    }

    /**
     * The reverse mapping: the hinted field an editor control feeds, {@code null} for
     * the editor fields that are never hinted.
     */
    private static Field diggoscoreField(MetadataField field) {
        return switch (field) {
            case TITLE -> Field.TITLE;
            case ARTIST -> Field.ARTIST;
            case GENRE -> Field.GENRE;
            case BPM -> Field.BPM;
            case KEY -> Field.KEY;
            case YEAR -> Field.YEAR;
            case RATING -> Field.RATING;
            default -> null;
        };
    }

    /**
     * Whether renaming can be reached from the settings alone: the rename auto mode
     * is not {@link RenameAuto#NEVER} and the Diggoscore relocation is enabled.
     */
    static boolean renameReachable(DiggoSettings settings) {
        return settings.getRename().autoMode() != RenameAuto.NEVER
                && settings.getDiggoscore().isRelocation();
    }

    /** The hint of the field feeding the given editor control, or empty for none. */
    Optional<FieldHint> forField(MetadataField field) {
        Field key = diggoscoreField(field);
        return key == null ? Optional.empty() : hintOf(key);
    }

    /** The artwork hint ({@link Field#ARTWORK}). */
    Optional<FieldHint> forCover() {
        return hintOf(Field.ARTWORK);
    }

    /** How many of the file-relevance flags are active. */
    int fileCount() {
        return (int) FILE_FLAGS.stream().filter(messages::containsKey).count();
    }

    /**
     * The {@link Field#FILE} reasons, classified and presented for the file analysis card:
     * one entry per distinct message (missing file, blocked rename, outside the root, or
     * a bad path). A bad path's tooltip points at rename when it is reachable, at cleanup
     * otherwise.
     */
    List<TrackEditorView.FileFlag> fileFlags(boolean renameReachable) {
        Set<String> texts = messages.get(Field.FILE);
        if (texts == null) {
            return List.of();
        }
        // Format the outside-root message with a NUL placeholder and keep the text before it
        // as the prefix to recognise.
        String outside = Messages.t("tracks.file_outside_root", "\u0000");
        outside = outside.substring(0, Math.max(0, outside.indexOf('\u0000'))).strip();
        String cleanupLabel = Messages.t("nav.cleanup");
        List<TrackEditorView.FileFlag> out = new ArrayList<>();
        for (String m : texts) {
            String key;
            String kind;
            String tooltip;
            if (m.equals(Messages.t("tracks.file_missing"))) {
                key = "track_editor.file.flag.missing";
                kind = "missing";
                tooltip = m;
            } else if (m.startsWith(Messages.t("cleanup.issue.rename_blocked"))) {
                key = "track_editor.file.flag.rename_blocked";
                kind = "rename_blocked";
                tooltip = m + " " + Messages.t("track_editor.file.hint.fill_missing");
            } else if (!outside.isEmpty() && m.startsWith(outside)) {
                key = "track_editor.file.flag.outside_root";
                kind = "outside_root";
                tooltip = m;
            } else {
                key = "track_editor.file.flag.bad_path";
                kind = "bad_path";
                tooltip = renameReachable
                        ? m + " " + Messages.t("track_editor.file.hint.rename_feasible", cleanupLabel)
                        : m + " " + Messages.t("track_editor.file.hint.rename_cleanup", cleanupLabel);
            }
            out.add(new TrackEditorView.FileFlag(Messages.t(key), tooltip, kind));
        }
        return List.copyOf(out);
    }

    private Optional<FieldHint> hintOf(Field key) {
        Set<String> texts = messages.get(key);
        if (texts == null) {
            return Optional.empty();
        }
        int count = affected.getOrDefault(key, 0);
        String tooltip = texts.stream().collect(Collectors.joining("\n"));
        if (total > 1) {
            tooltip = tooltip + " " + Messages.t(
                    "track_editor.score.titles_count", count, total);
        }
        boolean isMissing = key == Field.ARTWORK
                || missing.getOrDefault(key, false);
        return Optional.of(new FieldHint(isMissing, count, total, tooltip));
    }
}
