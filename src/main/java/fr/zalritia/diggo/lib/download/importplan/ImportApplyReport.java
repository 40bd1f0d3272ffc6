package fr.zalritia.diggo.lib.download.importplan;

import java.util.List;

/**
 * What an apply wrote.
 *
 * @param playlistId      the target playlist's id, null for a track import
 * @param playlistName    the target playlist's name, null for a track import
 * @param imported        the tracks written or reused
 * @param failed          the tracks that could not be downloaded or written
 * @param mirWarnings     MIR analyses that could not be saved
 * @param mirSummaries    one MIR outcome per analysed track
 * @param mirFailedTitles titles whose MIR analysis failed
 */
public record ImportApplyReport(
        String playlistId,
        String playlistName,
        List<Imported> imported,
        List<Failure> failed,
        List<String> mirWarnings,
        List<MirSummary> mirSummaries,
        List<String> mirFailedTitles
) {
    /**
     * After construction every list is non-null and unmodifiable, so readers need no null checks.
     * A null element inside a list is rejected by List.copyOf.
     */
    public ImportApplyReport {
        imported = imported == null ? List.of() : List.copyOf(imported);
        failed = failed == null ? List.of() : List.copyOf(failed);
        mirWarnings = mirWarnings == null ? List.of() : List.copyOf(mirWarnings);
        mirSummaries = mirSummaries == null ? List.of() : List.copyOf(mirSummaries);
        mirFailedTitles = mirFailedTitles == null ? List.of() : List.copyOf(mirFailedTitles);
    }

    /** A report without MIR outcome. */
    public ImportApplyReport(String playlistId, String playlistName, List<Imported> imported, List<Failure> failed) {
        // A run without MIR analysis gets three empty MIR lists, never nulls.
        this(playlistId, playlistName, imported, failed, List.of(), List.of(), List.of());
    }

    /** One track in the library after the apply: newly written or reused. */
    public record Imported(String externalId, String title, String trackId, ImportAction action) {
    }

    /** One track that could not be imported, and why. */
    public record Failure(String externalId, String title, String message) {
    }

    /**
     * The MIR analysis of one imported track.
     *
     * @param bpm          the BPM written, null when none
     * @param camelotKey   the Camelot key written, null when none
     * @param labels     the Diggo block written to the comment (the analysis labels)
     */
    public record MirSummary(String title, Double bpm, String camelotKey, String labels) {
    }
}
