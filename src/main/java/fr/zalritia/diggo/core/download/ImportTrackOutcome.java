package fr.zalritia.diggo.core.download;

import fr.zalritia.diggo.lib.download.importplan.ImportApplyReport;
import fr.zalritia.diggo.lib.download.importplan.ImportEntry;

/**
 * Per-track result of a batch import.
 *
 * @param index   position of the track in the batch
 * @param total   number of tracks in the batch
 * @param entry   the plan entry that was processed
 * @param imported non-null when the track was written into the library
 * @param failure non-null when the track could not be written
 */
public record ImportTrackOutcome(
        int index,
        int total,
        ImportEntry entry,
        ImportApplyReport.Imported imported,
        ImportApplyReport.Failure failure
) {
}
