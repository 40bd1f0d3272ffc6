package fr.zalritia.diggo.lib.download.importplan;

import java.nio.file.Path;
import java.util.List;

/**
 * What a files-only apply saved: the downloaded files (no library write) and the failures.
 */
public record DownloadOnlyReport(List<Downloaded> downloaded, List<ImportApplyReport.Failure> failed) {

    /**
     * Null lists become empty and other lists are copied with List.copyOf, so the report is
     * unmodifiable and later changes by the caller do not show in it.
     */
    public DownloadOnlyReport {
        downloaded = downloaded == null ? List.of() : List.copyOf(downloaded);
        failed = failed == null ? List.of() : List.copyOf(failed);
    }

    /** One file saved to disk. */
    public record Downloaded(String externalId, String title, Path filePath) {
    }
}
