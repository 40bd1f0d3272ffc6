package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Cleaning hints for one track row, drawn from {@link DiggoscoreFamily} criteria.
 *
 * <p>Each reason names the UI {@link Field} that should be flagged, so views can
 * mark the matching field without parsing the messages.
 */
public record TrackScoreHints(List<TrackScoreHints.Reason> reasons) {

    /** Identifies an editable field surface that may carry a cleaning hint. */
    public enum Field {
        TITLE,
        ARTIST,
        GENRE,
        BPM,
        KEY,
        YEAR,
        RATING,
        ARTWORK,
        FILE,
        DUPLICATES,
        BITRATE
    }

    /** One cleaning hint, tied to the family that produced it. */
    public record Reason(DiggoscoreFamily family, Field field, String message) {
        public Reason {
            Objects.requireNonNull(family, "family");
            Objects.requireNonNull(field, "field");
            Objects.requireNonNull(message, "message");
        }
    }

    public TrackScoreHints {
        // Null becomes an empty list, and the copy keeps the hints immutable; List.copyOf rejects
        // null elements.
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
    }

    public static TrackScoreHints none() {
        return new TrackScoreHints(List.of());
    }

    public boolean isEmpty() {
        return reasons.isEmpty();
    }

    /** True when the row carries at least one hint in the {@link DiggoscoreFamily#MISSING_FILES} family. */
    public boolean hasMissingFile() {
        // Missing-file hints take priority in rowCssClass over other warnings.
        return reasons.stream().anyMatch(r -> r.family() == DiggoscoreFamily.MISSING_FILES);
    }

    /** Whether any hint targets the given field. */
    public boolean warns(Field field) {
        // A null field never warns, so callers may pass an absent field safely.
        if (field == null) return false;
        return reasons.stream().anyMatch(r -> r.field() == field);
    }

    /** Extra CSS class for a {@code <label>} element, or empty when the field has no hint. */
    public String fieldLabelCssClass(Field field) {
        return warns(field) ? "score-field-warn" : "";
    }

    /**
     * CSS class for the artwork wrapping element when an {@link Field#ARTWORK} hint exists, else empty.
     */
    public String artworkWrapCssClass() {
        return warns(Field.ARTWORK) ? "score-artwork-warn" : "";
    }

    /**
     * CSS class to add on the row (empty when no hint): {@code track-file-missing} when
     * a missing-file hint is present, else {@code track-score-warn}.
     */
    public String rowCssClass() {
        if (isEmpty()) return "";
        // Rows with hints get exactly one class: missing file wins, else the generic score
        // warning.
        return hasMissingFile() ? "track-file-missing" : "track-score-warn";
    }

    /** Hover tooltip — all reason messages joined with newlines, for {@code title} attributes. */
    public String tooltip() {
        // Empty hints give an empty string, so the title attribute stays blank.
        return reasons.stream().map(Reason::message).collect(Collectors.joining("\n"));
    }

    /** All reason messages tied to the given field — used in the field-level title attribute. */
    public String tooltipFor(Field field) {
        // A null field yields an empty string instead of matching nothing through the filter.
        if (field == null) return "";
        return reasons.stream()
                .filter(r -> r.field() == field)
                .map(Reason::message)
                .collect(Collectors.joining("\n"));
    }
}
