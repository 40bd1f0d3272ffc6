package fr.zalritia.diggo.lib;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resolves the library file path the application should open.
 *
 * <p>Priority:
 * <ol>
 *   <li>The user-configured path when it is a regular file.</li>
 *   <li>The OS default path when it is a regular file.</li>
 *   <li>The bundled demo library.</li>
 *   <li>Throws {@link DiggoException} when even the demo file is missing.</li>
 * </ol>
 */
public final class LibraryResolver {

    private LibraryResolver() {}

    /**
     * Pick the path to open.
     *
     * @param configuredOrNull   the user-set path, may be {@code null} or point to a missing file
     * @param osDefaultOrNull    the OS default path, may be {@code null}
     * @param demoFile           the bundled demo library file
     * @return the resolved path + how it was obtained
     */
    public static LibraryResolution resolve(Path configuredOrNull, Path osDefaultOrNull, Path demoFile) {
        // A configured path that is null, missing or a directory falls through silently to the OS
        // default.
        if (isReadableFile(configuredOrNull)) {
            // Paths are made absolute and normalized so that callers compare the same form
            // whatever the input was.
            return new LibraryResolution(configuredOrNull.toAbsolutePath().normalize(), LibraryResolution.Kind.CONFIGURED);
        }
        if (isReadableFile(osDefaultOrNull)) {
            return new LibraryResolution(osDefaultOrNull.toAbsolutePath().normalize(), LibraryResolution.Kind.AUTO_DETECTED);
        }
        // Reached only when neither the configured path nor the OS default is usable, so the demo
        // file is the last resort.
        if (!isReadableFile(demoFile)) {
            throw new DiggoException("Demo library missing at " + demoFile);
        }
        return new LibraryResolution(demoFile.toAbsolutePath().normalize(), LibraryResolution.Kind.DEMO);
    }

    /**
     * Only checks that the path is a regular file; read permission is not tested despite the name.
     */
    private static boolean isReadableFile(Path p) {
        return p != null && Files.isRegularFile(p);
    }
}
