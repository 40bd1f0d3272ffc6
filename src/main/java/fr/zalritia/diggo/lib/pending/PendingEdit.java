package fr.zalritia.diggo.lib.pending;

import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.time.Instant;

/**
 * One metadata value saved in a track's file tags but not yet in the library
 * database: the {@code base} is the database value when the edit was made, the
 * {@code value} what was written to the file, {@code recordedAt} when.
 */
public record PendingEdit(String trackId,
                          MetadataField field,
                          String base,
                          String value,
                          Instant recordedAt) {}
