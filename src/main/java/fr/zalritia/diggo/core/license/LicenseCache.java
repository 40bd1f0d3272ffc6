package fr.zalritia.diggo.core.license;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Optional;
import java.util.Properties;

/**
 * The last activation and validation of this machine's licence key, kept between runs in
 * {@code <dataDir>/license.cache}. Nothing is granted from the file alone: the tier it holds was given
 * by the server's answer, and it is checked again online when due.
 */
public final class LicenseCache {

    /**
     * One cached activation.
     *
     * @param key           the licence key
     * @param activationId  the server's activation id (nullable)
     * @param tier          the tier of the last successful validation
     * @param email         holder's e-mail (nullable)
     * @param name          holder's name (nullable)
     * @param expiresAt     key expiry (nullable)
     * @param validatedAt   last successful online validation
     * @param checkedAt     last validation attempt, successful or not
     * @param notice        outcome of the last attempt
     */
    public record Entry(String key, String activationId, LicenseTier tier, String email, String name,
                        Instant expiresAt, Instant validatedAt, Instant checkedAt, LicenseNotice notice) {

        /**
         * Only the tier, the validation time, the check time and the notice change after a check.
         * The key, activation id, holder and expiry carry over.
         */
        Entry withCheck(LicenseTier newTier, Instant newValidatedAt, Instant newCheckedAt, LicenseNotice newNotice) {
            return new Entry(key, activationId, newTier, email, name, expiresAt, newValidatedAt, newCheckedAt, newNotice);
        }
    }

    private final Path path;

    public LicenseCache(Path path) {
        this.path = path;
    }

    /** The cache at its usual place in the data folder. */
    public static LicenseCache forDefaultLocation() {
        return new LicenseCache(DiggoPaths.licenseCacheFile());
    }

    /** The cached activation; empty when there is none or the file can't be read. */
    public synchronized Optional<Entry> load() {
        // A missing file is the normal state before any activation, not an error.
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            p.load(in);
            String key = p.getProperty("key");
            // An entry without a key counts as no activation at all, whatever else the file holds.
            if (key == null || key.isBlank()) {
                return Optional.empty();
            }
            // A missing tier reads as BEDROOM and a missing notice as NONE. Missing dates and
            // optional fields come back null.
            return Optional.of(new Entry(key, p.getProperty("activationId"),
                    LicenseTier.valueOf(p.getProperty("tier", LicenseTier.BEDROOM.name())),
                    p.getProperty("email"), p.getProperty("name"),
                    instant(p.getProperty("expiresAt")), instant(p.getProperty("validatedAt")),
                    instant(p.getProperty("checkedAt")),
                    LicenseNotice.valueOf(p.getProperty("notice", LicenseNotice.NONE.name()))));
        } catch (IOException | RuntimeException e) {
            // An unknown enum name or an unparsable instant also lands here, so a damaged file
            // reads as no activation rather than failing.
            return Optional.empty();
        }
    }

    /** Replaces the cached activation. */
    public synchronized void save(Entry entry) {
        Properties p = new Properties();
        put(p, "key", entry.key());
        put(p, "activationId", entry.activationId());
        put(p, "tier", entry.tier().name());
        put(p, "email", entry.email());
        put(p, "name", entry.name());
        put(p, "expiresAt", entry.expiresAt());
        put(p, "validatedAt", entry.validatedAt());
        put(p, "checkedAt", entry.checkedAt());
        put(p, "notice", entry.notice().name());
        try {
            // toAbsolutePath gives a bare file name a parent, so getParent is not null here.
            Files.createDirectories(path.toAbsolutePath().getParent());
            // The file is written to a sibling .tmp first and then moved over the cache. A failed
            // write leaves the previous cache in place instead of a truncated one.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                p.store(out, "Diggo licence cache");
            }
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forgets the cached activation. */
    public synchronized void clear() {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null fields are left out of the file, and load reads an absent property back as null.
     */
    private static void put(Properties p, String name, Object value) {
        if (value != null) {
            p.setProperty(name, value.toString());
        }
    }

    private static Instant instant(String value) {
        // Instants are stored with toString, which Instant.parse reads back. A blank value reads
        // as null.
        return value == null || value.isBlank() ? null : Instant.parse(value);
    }
}
