package fr.zalritia.diggo.lib.write;

import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.nio.file.Path;
import java.util.List;

/**
 * Result of a merged save: the metadata write, the follow-up artwork embed
 * and the follow-up rename.
 *
 * @param newFilePath   where the file lives after any rename
 * @param warnings      human-oriented notes; never fatal
 */
public record ProposalMergeSaveResult(boolean metadataApplied,
                                      boolean artworkApplied,
                                      boolean renameApplied,
                                      Path newFilePath,
                                      List<String> warnings,
                                      boolean libraryWritten,
                                      List<MetadataField> savedInFileOnly,
                                      List<MetadataField> notSaved) {

    public ProposalMergeSaveResult {
        // The copies reject null elements and keep the record immutable even if the caller's lists
        // change later.
        warnings = List.copyOf(warnings);
        savedInFileOnly = List.copyOf(savedInFileOnly);
        notSaved = List.copyOf(notSaved);
    }

    /** Convenience: library written, no file-only or unsaved fields. */
    public ProposalMergeSaveResult(boolean metadataApplied,
                                   boolean artworkApplied,
                                   boolean renameApplied,
                                   Path newFilePath,
                                   List<String> warnings) {
        this(metadataApplied, artworkApplied, renameApplied, newFilePath,
             warnings, true, List.of(), List.of());
    }

    /**
     * Project this merged-save result into a {@link MetadataApplyResult},
     * depending on whether the library was written.
     */
    public MetadataApplyResult asMetadataResult() {
        // When the library is written, the field lists are ignored.
        return libraryWritten
            ? MetadataApplyResult.written(null)
            : MetadataApplyResult.fileOnly(savedInFileOnly, notSaved);
    }

    /** Whether anything was actually changed (rename or metadata or artwork). */
    public boolean anyChange() {
        return metadataApplied || artworkApplied || renameApplied;
    }
}
