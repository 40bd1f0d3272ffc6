package fr.zalritia.diggo.lib.library;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Factory for a concrete {@link TrackLibrary} backend (Rekordbox SQLite, filesystem, …).
 *
 * <p>Host code discovers providers through {@link java.util.ServiceLoader}.</p>
 */
public interface LibraryProvider {

    /** Stable provider id, e.g. "rekordbox", "filesystem". */
    String id();

    /**
     * Which optional operations the libraries opened by this provider support.
     */
    LibraryCapabilities capabilities();

    /**
     * Default location hint for this provider (e.g. local music folder), or empty.
     */
    default Optional<Path> defaultLocation() {
        return Optional.empty();
    }

    /**
     * Materializes a bundled demo library (if supported) and returns its path, or empty.
     *
     * @param cacheFile suggested on-disk location
     */
    default Optional<Path> materializeDemoLibrary(Path cacheFile) {
        return Optional.empty();
    }

    /** @param request open parameters; {@code location} meaning depends on provider */
    TrackLibrary open(LibraryOpenRequest request);
}
