/*
 * Connects the Rekordbox database to the generic library layer. It reports a fixed id and
 * capabilities, looks for a default database location from the host's OS name, home directory and
 * APPDATA variable, writes a demo library into a cache file, and opens a TrackLibrary from an open
 * request.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.internal.safety.BackupManager;
import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.LibraryProvider;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.library.rekordbox.demo.DemoLibrary;
import fr.zalritia.diggo.library.rekordbox.internal.DatabaseLocator;

import java.nio.file.Path;
import java.util.Optional;

/**
 * {@link fr.zalritia.diggo.lib.library.LibraryProvider} implementation for Rekordbox databases.
 */
public final class RekordboxLibraryProvider implements LibraryProvider {

    /** Stable provider identifier ({@code "rekordbox"}). */
    public static final String ID = "rekordbox";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public LibraryCapabilities capabilities() {
        return LibraryCapabilities.rekordbox();
    }

    @Override
    public Optional<Path> defaultLocation() {
        // System.getenv returns null when APPDATA is unset, and that null is passed to
        // DatabaseLocator as is, next to the two system properties.
        return DatabaseLocator.findDefault(
                System.getProperty("os.name"),
                System.getProperty("user.home"),
                System.getenv("APPDATA"));
    }

    @Override
    public Optional<Path> materializeDemoLibrary(Path cacheFile) {
        return Optional.of(DemoLibrary.materialize(cacheFile));
    }

    @Override
    public TrackLibrary open(LibraryOpenRequest request) {
        BackupManager backupManager = request.backupManager();
        // Without a backup manager the single-argument open is used, so the request's trash
        // directory is ignored in that case.
        if (backupManager == null) {
            return RekordboxLibrary.open(request.location());
        }
        return RekordboxLibrary.open(request.location(), backupManager, request.trashDir());
    }
}
