package fr.zalritia.diggo.lib.write.apply;

import java.nio.file.Path;

/**
 * One move that was carried out and persisted: the track, the file's
 * {@code source} and {@code target}, and what the library row held before
 * ({@code originalFolderPath}, {@code originalUsn}; 0 where the library keeps
 * no sequence number) so the move can be undone.
 */
public record AppliedMove(String trackId,
                          String uuid,
                          Path source,
                          Path target,
                          String originalFolderPath,
                          int originalUsn) {}
