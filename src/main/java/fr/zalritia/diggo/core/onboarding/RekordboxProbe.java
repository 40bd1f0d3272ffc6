package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Looks for a Rekordbox library database on the machine: anything that is
 * not a regular, readable, non-empty file, or that is a demo database, is an
 * absence, and a read that throws is treated as an absence.
 */
public final class RekordboxProbe {

    /** Where to look, read on each probe. */
    private final Supplier<Path> path;

    /** Tells a demo database apart from a real library. */
    private final Predicate<Path> isDemo;

    /** Probes the given path. */
    public RekordboxProbe(Supplier<Path> path) {
        // Without a demo test, no file is ever treated as a demo.
        this(path, p -> false);
    }

    /**
     * Probes the given path, with a test for a demo database.
     *
     * @param path   where to look
     * @param isDemo {@code true} when the file is a demo database
     */
    public RekordboxProbe(Supplier<Path> path, Predicate<Path> isDemo) {
        this.path = path;
        this.isDemo = isDemo;
    }

    /**
     * The probe on the configured database path, or its default, read when
     * the probe is asked rather than when it is built.
     *
     * @param settings the settings access
     * @return the probe
     */
    public static RekordboxProbe of(Supplier<DiggoSettings> settings) {
        // The settings are read on every probe, so a changed database path applies without
        // rebuilding the probe.
        return new RekordboxProbe(() -> settings.get().getDatabase().pathOrDefault());
    }

    /**
     * The probed path, when a library is found there.
     *
     * @return the path, or empty
     */
    public Optional<Path> detectedPath() {
        // The supplier is read once per call, so the returned path is the one that was tested.
        Path candidate = path.get();
        return found(candidate) ? Optional.of(candidate) : Optional.empty();
    }

    /**
     * Is a Rekordbox library found at the probed path.
     *
     * @return {@code true} if the path holds a library
     */
    public boolean found() {
        return detectedPath().isPresent();
    }

    /**
     * Is the given path a regular, readable, non-empty file that is not a
     * demo database. Never throws: a read error counts as absent.
     *
     * @param candidate the path to test
     * @return {@code true} when a library is there
     */
    public boolean found(Path candidate) {
        // These checks come before the demo test, so isDemo never sees a null, missing or
        // unreadable path.
        if (candidate == null || !Files.isRegularFile(candidate) || !Files.isReadable(candidate)) {
            return false;
        }
        if (isDemo.test(candidate)) {
            return false;
        }
        try {
            // An empty file counts as no library. A size read that fails also counts as absent, so
            // this method does not throw IOException.
            return Files.size(candidate) > 0L;
        } catch (IOException e) {
            return false;
        }
    }
}
