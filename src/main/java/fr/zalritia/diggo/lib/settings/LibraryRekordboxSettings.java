package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.library.LibraryProvider;
import fr.zalritia.diggo.lib.library.LibraryProviders;

import java.nio.file.Path;

/**
 * The {@code library.rekordbox:} settings block.
 */
public class LibraryRekordboxSettings {

    private String path;

    public String getPath() { return path; }
    public void setPath(final String v) { this.path = v; }

    /**
     * The configured {@code library.rekordbox.path}, or null when
     * unset/blank. No default.
     */
    public Path configuredPathOrNull() {
        // The path string is not ~-expanded here, unlike the paths in EffectivePaths.
        return path == null || path.isBlank() ? null : Path.of(path);
    }

    /**
     * The configured {@code library.rekordbox.path} when set, otherwise
     * the rekordbox provider's default location, or null when neither is
     * available.
     */
    public Path pathOrDefault() {
        final Path configured = configuredPathOrNull();
        // The provider lookup only runs when no path is configured; null means neither source gave
        // one.
        return configured != null ? configured :
                LibraryProviders.find("rekordbox")
                        .flatMap(LibraryProvider::defaultLocation)
                        .orElse(null);
    }
}
