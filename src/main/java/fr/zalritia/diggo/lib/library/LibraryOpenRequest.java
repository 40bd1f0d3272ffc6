package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.internal.safety.BackupManager;

import java.nio.file.Path;
import java.util.List;

/**
 * Parameters to open a {@link TrackLibrary} via {@link LibraryProvider}.
 *
 * <p>Only {@code location} is required; {@code extraRoots} defaults to an empty list.</p>
 */
public record LibraryOpenRequest(
        Path location,
        BackupManager backupManager,
        Path trashDir,
        /** Additional indexed roots beyond the primary {@code location}. */
        List<Path> extraRoots
) {

    public LibraryOpenRequest(Path location) {
        this(location, null, null, List.of());
    }

    public LibraryOpenRequest(Path location, BackupManager backupManager) {
        this(location, backupManager, null, List.of());
    }

    public LibraryOpenRequest(Path location, BackupManager backupManager, Path trashDir) {
        this(location, backupManager, trashDir, List.of());
    }

    /**
     * Canonical constructor, which the shorter ones also go through: location must not be null,
     * and extraRoots becomes an unmodifiable copy, with null turned into an empty list.
     */
    public LibraryOpenRequest {
        if (location == null) {
            throw new IllegalArgumentException("location is required");
        }
        extraRoots = extraRoots == null ? List.of() : List.copyOf(extraRoots);
    }
}
