/*
 * Exposes the filesystem library under the id `filesystem`. `open` chooses a trash directory,
 * preferring the request's value, then the constructor's, then `DiggoPaths.trashDir()`, and hands
 * it with the location and extra roots to `FilesystemTrackLibrary.open`.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryOpenRequest;
import fr.zalritia.diggo.lib.library.LibraryProvider;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

public final class FilesystemLibraryProvider implements LibraryProvider {
    public static final String ID = "filesystem";

    /**
     * May be null, which defers the choice to the request or the default path.
     */
    private final Path trashDir;

    public FilesystemLibraryProvider() {
        this(null);
    }

    public FilesystemLibraryProvider(Path trashDir) {
        this.trashDir = trashDir;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public LibraryCapabilities capabilities() {
        return LibraryCapabilities.filesystem();
    }

    @Override
    public TrackLibrary open(LibraryOpenRequest request) {
        // A request naming its own trash always overrides the constructor value. A null
        // constructor value falls through to the default on the next lines.
        Path effectiveTrash = request.trashDir() != null ? request.trashDir() : trashDir;
        if (effectiveTrash == null) {
            effectiveTrash = DiggoPaths.trashDir();
        }
        return FilesystemTrackLibrary.open(request.location(), request.extraRoots(), effectiveTrash);
    }
}
