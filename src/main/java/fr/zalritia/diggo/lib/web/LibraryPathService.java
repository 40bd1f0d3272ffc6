package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Rekordbox library setup: parse the path, try to open it as the library, and on success
 * commit the provider and path onto the settings.
 *
 * <p>The library-opening step is injected as a function, so it can be stubbed in tests.</p>
 */
final class LibraryPathService {

    /** Opens {@code path} as the active library, returning an empty {@code Optional} on success or a
     *  failure message otherwise. */
    private final Function<Path, Optional<String>> librarySwap;

    /**
     * @param librarySwap opens a library path: empty on success, a failure message otherwise
     */
    LibraryPathService(final Function<Path, Optional<String>> librarySwap) {
        this.librarySwap = librarySwap;
    }

    /**
     * Strips {@code rawPath}, asks {@link #librarySwap} to open it, and on success commits the
     * provider selection ({@code rekordbox}) and the path onto {@code settings.getLibrary()}.
     *
     * <p>A null or blank {@code rawPath} only selects the provider, without calling the swap.</p>
     *
     * @return an empty {@code Optional} on success, or a failure message when the path can't be
     *         parsed or the swap fails
     */
    Optional<String> applyRekordboxPath(final DiggoSettings settings, final String rawPath) {
        // A blank path still selects rekordbox but leaves the stored path and the open library
        // unchanged.
        if (rawPath == null || rawPath.isBlank()) {
            settings.getLibrary().setProviders(List.of("rekordbox"));
            return Optional.empty();
        }
        String stripped = rawPath.strip();
        Path path;
        try {
            // The stripped path is parsed; a path the file system rejects returns a localized
            // message instead of throwing.
            path = Path.of(stripped);
        } catch (InvalidPathException e) {
            return Optional.of(Messages.t("error.open_library", e.getMessage()));
        }
        // Settings are changed only after the swap succeeds, so a failed open leaves the provider
        // and path as they were.
        Optional<String> swapError = librarySwap.apply(path);
        if (swapError.isPresent()) {
            return swapError;
        }
        settings.getLibrary().setProviders(List.of("rekordbox"));
        // The stripped string is stored as typed, not the parsed Path.
        settings.getLibrary().getRekordbox().setPath(stripped);
        return Optional.empty();
    }
}
