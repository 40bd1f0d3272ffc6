package fr.zalritia.diggo.lib.enrich.id3;

import java.nio.file.Path;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;

/**
 * Snapshot of an audio file's tag state for rollback.
 *
 * <p>Format-agnostic: stores a canonical field map keyed by {@link FieldKey}
 * plus the raw artwork bytes. Fields absent in the original are not recorded
 * and are deleted on restore.</p>
 */
public record Id3Backup(
        Path filePath,
        Map<FieldKey, String> originalFields,
        byte[] originalArtworkBytes) {
}
