package fr.zalritia.diggo.library.rekordbox.internal;

import fr.zalritia.diggo.lib.DiggoException;

import java.nio.file.Path;

/**
 * Runtime safety net: refuse to open the <em>OS default</em> {@code master.db} for writes while the
 * JVM looks like a JUnit-driven test run (see {@link #junitOnClasspath()}).
 *
 * <p>Runs without JUnit on the classpath are unaffected.
 */
final class ProdWriteGuard {

    private ProdWriteGuard() {}

    /**
     * If JUnit is present and {@code dbPath} is the OS-default Rekordbox database, throw immediately.
     */
    static void refuseOsDefaultFromTests(Path dbPath) {
        // JUnit is checked first, so a run without JUnit never consults the database path.
        if (!junitOnClasspath()) {
            return;
        }
        if (!DatabaseLocator.isOsDefaultRekordboxFile(dbPath)) {
            return;
        }
        throw new DiggoException("Refusing to open the production Rekordbox database for writing: "
                + dbPath.toAbsolutePath().normalize()
                + " — tests must never write to the OS Rekordbox library");
    }

    static boolean junitOnClasspath() {
        try {
            // The Jupiter Test annotation is the marker; a run that only has JUnit 4 on the
            // classpath passes this check.
            Class.forName("org.junit.jupiter.api.Test");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
