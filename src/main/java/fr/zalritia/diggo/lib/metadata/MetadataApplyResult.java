package fr.zalritia.diggo.lib.metadata;

import java.util.List;

/**
 * Outcome of a metadata apply: either the complete write-back, or a
 * <b>file-only degradation</b> where the tags went to the file and only the
 * library write-back was refused.
 *
 * @param purged            entities deleted automatically;
 *                          {@link AutoPurgeReport#empty()} in file-only mode
 * @param libraryWritten    {@code false} = the run degraded to file-only
 * @param savedInFileOnly   metadata fields saved to the file only in that
 *                          case — empty when {@code libraryWritten}
 * @param notSaved          fields not saved in that case — empty when
 *                          {@code libraryWritten}
 */
public record MetadataApplyResult(
        AutoPurgeReport purged,
        boolean libraryWritten,
        List<MetadataField> savedInFileOnly,
        List<MetadataField> notSaved) {

    /**
     * Null lists for the field sets throw in List.copyOf; only purged has a null default.
     */
    public MetadataApplyResult {
        purged = purged != null ? purged : AutoPurgeReport.empty();
        savedInFileOnly = List.copyOf(savedInFileOnly);
        notSaved = List.copyOf(notSaved);
    }

    /** Complete write-back: library and files updated. */
    public static MetadataApplyResult written(AutoPurgeReport purged) {
        return new MetadataApplyResult(purged, true, List.of(), List.of());
    }

    /** File-only degradation. */
    public static MetadataApplyResult fileOnly(List<MetadataField> savedInFileOnly,
                                               List<MetadataField> notSaved) {
        // Passing null for purged yields AutoPurgeReport.empty(), because no purge happens without
        // a library write.
        return new MetadataApplyResult(null, false, savedInFileOnly, notSaved);
    }

    /** {@code true} when the library write-back was refused (file-only degradation). */
    public boolean fileOnly() {
        return !libraryWritten;
    }
}
