package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers the last release minor ({@code 1.2}) whose "What's new" notes the user acknowledged,
 * in a one-line text file ({@link DiggoPaths#whatsNewSeenFile()}).
 */
public final class WhatsNewStore {

    private static final Logger log = LoggerFactory.getLogger(WhatsNewStore.class);

    private final Path path;

    public WhatsNewStore(Path path) {
        this.path = path;
    }

    /** A store on the current default location, resolved on each call so it follows DiggoPaths. */
    public static WhatsNewStore get() {
        // Each call builds a new store. synchronized locks only its own instance, so two stores
        // from get() do not exclude each other.
        return new WhatsNewStore(DiggoPaths.whatsNewSeenFile());
    }

    /** The acknowledged minor, or empty when none was recorded or the file cannot be read. */
    public synchronized Optional<String> lastSeen() {
        // A missing file, or a directory at the path, reads as nothing recorded, with no warning.
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            // strip drops the newline that markSeen writes.
            String value = Files.readString(path, StandardCharsets.UTF_8).strip();
            return value.isEmpty() ? Optional.empty() : Optional.of(value);
        } catch (IOException e) {
            log.warn("Could not read {}: {}", path, e.toString());
            return Optional.empty();
        }
    }

    /** Records {@code minor} as acknowledged. */
    public synchronized void markSeen(String minor) {
        try {
            // toAbsolutePath gives a bare relative file name a parent; getParent on it alone would
            // be null.
            Files.createDirectories(path.toAbsolutePath().getParent());
            // minor must be non-null. It is stored stripped with one trailing newline.
            Files.writeString(path, minor.strip() + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + path, e);
        }
    }

    /** Forgets the acknowledged minor. */
    public synchronized void reset() {
        try {
            // A missing file is not an error; reset then does nothing.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete " + path, e);
        }
    }
}
