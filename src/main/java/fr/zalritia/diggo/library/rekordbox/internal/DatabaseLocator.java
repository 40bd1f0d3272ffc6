package fr.zalritia.diggo.library.rekordbox.internal;

import fr.zalritia.diggo.lib.DiggoException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

/**
 * Finds the {@code master.db} that Rekordbox 6/7 keeps at a fixed place per operating system.
 *
 * <p>Windows: {@code %APPDATA%\Pioneer\rekordbox\master.db}; macOS:
 * {@code ~/Library/Pioneer/rekordbox/master.db}. Rekordbox does not run elsewhere, so other
 * systems have no default location.
 */
public final class DatabaseLocator {

    private static final String DB_FILE = "master.db";

    private DatabaseLocator() {}

    /**
     * The OS default database of this machine.
     *
     * @throws DiggoException when there is no default location or no file there
     */
    public static Path locate() {
        Optional<Path> path = currentDefault();
        if (path.isEmpty()) {
            throw new DiggoException("No default Rekordbox database location on "
                    + System.getProperty("os.name") + " — pass the database path explicitly");
        }
        // A directory at that path counts as not found too.
        if (!Files.isRegularFile(path.get())) {
            throw new DiggoException("Rekordbox database not found at " + path.get());
        }
        return path.get();
    }

    /**
     * Where Rekordbox keeps its database for the given OS, whether or not the file exists.
     *
     * @param osName   value of {@code os.name}
     * @param userHome value of {@code user.home}
     * @param appData  the {@code APPDATA} variable; may be null off Windows
     */
    public static Optional<Path> findDefault(String osName, String userHome, String appData) {
        // A null os.name folds to "" and has no default; Locale.ROOT keeps lowercasing the same in
        // every locale, so "Windows 11" and "Mac OS X" match their prefixes.
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            // APPDATA is normally set; without it the roaming folder under the home is used.
            if (appData != null && !appData.isBlank()) {
                return Optional.of(Path.of(appData, "Pioneer", "rekordbox", DB_FILE));
            }
            if (userHome != null && !userHome.isBlank()) {
                return Optional.of(Path.of(userHome, "AppData", "Roaming", "Pioneer", "rekordbox", DB_FILE));
            }
            // With neither value known there is no default, and locate reports the missing
            // location rather than a missing file.
            return Optional.empty();
        }
        if (os.startsWith("mac")) {
            if (userHome == null || userHome.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(Path.of(userHome, "Library", "Pioneer", "rekordbox", DB_FILE));
        }
        return Optional.empty();
    }

    /**
     * True when {@code dbPath} is the OS default Rekordbox database of this machine.
     */
    public static boolean isOsDefaultRekordboxFile(Path dbPath) {
        // A null path is never the default.
        if (dbPath == null) {
            return false;
        }
        Optional<Path> osDefault = currentDefault();
        if (osDefault.isEmpty()) {
            return false;
        }
        // Both are normalized so spellings with "." or ".." match.
        Path candidate = dbPath.toAbsolutePath().normalize();
        Path expected = osDefault.get().toAbsolutePath().normalize();
        if (candidate.equals(expected)) {
            return true;
        }
        // Links and case-insensitive file systems can name the same file differently.
        try {
            // isSameFile is asked only when both files exist; any IOException counts as a
            // different file.
            return Files.exists(candidate) && Files.exists(expected) && Files.isSameFile(candidate, expected);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static Optional<Path> currentDefault() {
        // Read on every call, so a changed property or environment applies without restart.
        return findDefault(System.getProperty("os.name"), System.getProperty("user.home"), System.getenv("APPDATA"));
    }
}
