package fr.zalritia.diggo.lib.web;

import java.util.List;

/**
 * The warnings of a library row, pre-computed so rows stay dumb while rendering.
 *
 * @param normalizeKeyTarget the normalize-issues target, or {@code null} when the
 *                           wrench must stay inactive
 * @param fileWarning        why the file cannot be acted on, or {@code null} when it can
 * @param fileMissing        the audio file of a file-backed track is gone
 * @param duplicates         the other tracks this row is flagged as a duplicate of,
 *                           empty when it is not flagged
 */
public record TrackAdvisory(
    String normalizeKeyTarget,
    String fileWarning,
    boolean fileMissing,
    List<TrackRef> duplicates,
    boolean missingArtist,
    boolean missingGenre,
    boolean missingBpm,
    boolean missingTitle,
    boolean missingArtwork,
    boolean nonSquareArtwork,
    boolean fileInfixable
) {

    /** One duplicate counterpart: the track id plus its displayable title. */
    public record TrackRef(String id, String title) {}

    public boolean hasNormalizeKey() {
        return normalizeKeyTarget != null;
    }

    public boolean hasFileWarning() {
        return fileWarning != null;
    }

    public boolean hasDuplicates() {
        // duplicates must not be null; use an empty list when the row is not flagged.
        return !duplicates.isEmpty();
    }

    /** True when there is an artwork warning (missing or non-square cover). */
    public boolean hasArtworkWarning() {
        return missingArtwork || nonSquareArtwork;
    }

    public boolean hasAnyIssue() {
        // Duplicates and fileInfixable are left out, so a duplicate-only row still gets the enrich
        // tooltip.
        return normalizeKeyTarget != null || fileWarning != null || fileMissing
                || missingArtist || missingGenre || missingBpm || missingTitle
                || missingArtwork || nonSquareArtwork;
    }

    /**
     * Tooltip for the wrench: "fix" while any issue remains, otherwise "enrich".
     */
    public String proposalsWrenchTooltip() {
        return hasAnyIssue()
            ? Messages.t("tracks.wrench_fix")
            : Messages.t("tracks.wrench_enrich");
    }

    /** "All good" defaults: no issue, no duplicate. */
    public static TrackAdvisory none() {
        return new TrackAdvisory(null, null, false, List.of(), false, false, false, false, false, false, false);
    }
}
