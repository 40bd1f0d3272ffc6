package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.library.LibraryProvider;
import fr.zalritia.diggo.lib.library.LibraryProviders;

import java.nio.file.Path;

/** Library database (Rekordbox {@code master.db}) locations. */
public class DatabaseSettings {

    /**
     * Path to Rekordbox {@code master.db}. Empty/null means "use
     * Rekordbox's OS default".
     */
    private String path;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    /**
     * Configured Rekordbox {@code master.db} path, or null when not set.
     * Use this in contexts where "not set" must be distinguishable from
     * an explicitly-configured path.
     */
    public Path configuredPathOrNull() {
        // A blank string is treated like null so an emptied setting falls back to the default.
        if (path == null || path.isBlank()) return null;
        return Path.of(path);
    }

    /**
     * Configured path when set, otherwise the default location reported by the
     * {@code rekordbox} library provider, or null if there is none.
     */
    public Path pathOrDefault() {
        Path configured = configuredPathOrNull();
        if (configured != null) return configured;
        // Empty when no "rekordbox" provider is registered or it reports no default location; both
        // cases end in null.
        return LibraryProviders.find("rekordbox")
                .flatMap(LibraryProvider::defaultLocation)
                .orElse(null);
    }
}
