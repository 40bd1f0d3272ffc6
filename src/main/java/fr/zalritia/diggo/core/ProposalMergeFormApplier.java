/*
 * Copies submitted merge-form values onto a TrackEditState, field by field, for each entry of
 * MergeFieldCatalog.mergeable(). Every field follows the same three-way rule. A missing or null
 * parameter leaves the field alone. A blank value deletes a field that currently holds something.
 * A different non-blank value is recorded as an edit, with the stripped text passed as both value
 * arguments. BPM, year and rating read fixed parameter names and compare against their own text
 * form of the numeric track value, while other fields compare against MetadataField.displayValue.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.util.Locale;
import java.util.Map;

/**
 * Applies proposal-merge form fields to {@link TrackEditState}.
 */
public final class ProposalMergeFormApplier {

    private ProposalMergeFormApplier() {
    }

    public static void apply(TrackEditState state, Map<String, String> params) {
        for (MergeFieldCatalog.Entry entry : MergeFieldCatalog.mergeable()) {
            // For text fields the catalog entry's key is the form parameter name that is read.
            applyField(state, params, entry.key(), entry.metadataField());
        }
    }

    private static void applyField(TrackEditState state, Map<String, String> params, String param, MetadataField field) {
        // The three numeric cases ignore param and read the fixed names "bpm", "year" and
        // "rating".
        switch (field) {
            case MetadataField.BPM -> applyBpm(state, params);
            case MetadataField.YEAR -> applyYear(state, params);
            case MetadataField.RATING -> applyRating(state, params);
            default -> applyText(state, params, param, field);
        }
    }

    private static void applyText(TrackEditState state, Map<String, String> params, String param, MetadataField field) {
        // An absent parameter means "untouched", unlike an empty one, which means "clear".
        if (!params.containsKey(param)) {
            return;
        }
        String value = params.get(param);
        if (value == null) {
            return;
        }
        value = value.strip();
        String current = field.displayValue(state.track());
        if (value.isEmpty()) {
            // A blank submission never deletes TITLE, and it deletes nothing when the current
            // value is already null or blank.
            if (current != null && !current.isBlank() && field != MetadataField.TITLE) {
                state.applyDelete(field);
            }
        } else if (!value.equals(current)) {
            state.applyEdit(field, value, value);
        }
    }

    private static void applyBpm(TrackEditState state, Map<String, String> params) {
        if (!params.containsKey("bpm")) {
            return;
        }
        String raw = params.get("bpm");
        if (raw == null) {
            return;
        }
        raw = raw.strip();
        // The current BPM is rendered with one decimal in US locale, so 128 becomes "128.0"; a
        // submitted "128" differs as text and is recorded as an edit.
        String current = state.track().bpm() > 0
                ? String.format(Locale.US, "%.1f", state.track().bpm())
                : "";
        if (raw.isEmpty()) {
            if (!current.isEmpty()) {
                state.applyDelete(MetadataField.BPM);
            }
        } else if (!raw.equals(current)) {
            state.applyEdit(MetadataField.BPM, raw, raw);
        }
    }

    private static void applyYear(TrackEditState state, Map<String, String> params) {
        if (!params.containsKey("year")) {
            return;
        }
        String raw = params.get("year");
        if (raw == null) {
            return;
        }
        raw = raw.strip();
        // A year of zero or less renders as "", so a blank submission for a track without a year
        // does nothing.
        String current = state.track().year() > 0 ? String.valueOf(state.track().year()) : "";
        if (raw.isEmpty()) {
            if (!current.isEmpty()) {
                state.applyDelete(MetadataField.YEAR);
            }
        } else if (!raw.equals(current)) {
            state.applyEdit(MetadataField.YEAR, raw, raw);
        }
    }

    private static void applyRating(TrackEditState state, Map<String, String> params) {
        if (!params.containsKey("rating")) {
            return;
        }
        String raw = params.get("rating");
        if (raw == null) {
            return;
        }
        raw = raw.strip();
        // Rating compares star counts as text; zero stars renders as "" and counts as no rating.
        String current = state.track().ratingStars() > 0 ? String.valueOf(state.track().ratingStars()) : "";
        if (raw.isEmpty()) {
            if (!current.isEmpty()) {
                state.applyDelete(MetadataField.RATING);
            }
        } else if (!raw.equals(current)) {
            state.applyEdit(MetadataField.RATING, raw, raw);
        }
    }

}
