package fr.zalritia.diggo.provider.effnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The inventory of the bundled EffNet models, with their upstream location and integrity
 * data, read from a classpath properties resource.
 *
 * <p>Adding a model file means adding an entry to that resource.
 */
public final class EffnetModelManifest {

    public static final String RESOURCE = "META-INF/diggo/effnet-models.properties";

    private static final String ENTRIES_KEY = "entries";
    /**
     * Lower-case only: the installer compares this string verbatim with HexFormat output, which is
     * lower-case, so an upper-case hash would never match.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private EffnetModelManifest() {
    }

    /**
     * One installable model file.
     *
     * @param name   file name inside the models directory
     * @param url    download URL
     * @param sha256 lower-case hex SHA-256 of the file content
     * @param size   exact length in bytes — a download of any other size is rejected
     * @param role   what the artifact does in the pipeline
     */
    public record Entry(String name, String url, String sha256, long size, Role role) {
    }

    public enum Role {
        /** The embedding backbone. */
        BACKBONE,
        /** The classification head emitting the style activations. */
        CLASSES
    }

    /**
     * Loads and validates the bundled manifest.
     *
     * @throws IllegalStateException if the resource is missing or malformed — a packaging
     *                               error, never a user-input condition
     */
    public static List<Entry> load() {
        try (InputStream in = EffnetModelManifest.class.getResourceAsStream("/" + RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + RESOURCE + " in the classpath");
            }
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            return parse(properties);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
    }

    /** Parses an already-loaded manifest. Separated from I/O so the validation is unit-testable. */
    public static List<Entry> parse(Properties properties) {
        String ids = properties.getProperty(ENTRIES_KEY);
        if (ids == null || ids.isBlank()) {
            throw new IllegalStateException("Missing key '" + ENTRIES_KEY + "' in effnet-models.properties");
        }
        List<Entry> entries = new ArrayList<>();
        // Ids are comma-separated; whitespace around them is trimmed and empty items, such as from
        // a trailing comma, are skipped.
        for (String raw : ids.split(",")) {
            String id = raw.trim();
            if (id.isEmpty()) {
                continue;
            }
            // A duplicated id yields two identical entries; nothing here rejects it.
            entries.add(parseEntry(properties, id));
        }
        // Checked after the split because a value such as "," passes the blank check yet lists
        // nothing.
        if (entries.isEmpty()) {
            throw new IllegalStateException("Key '" + ENTRIES_KEY + "' lists no model in effnet-models.properties");
        }
        // Unmodifiable copy, so callers cannot alter the manifest order the installer relies on.
        return List.copyOf(entries);
    }

    private static Entry parseEntry(Properties properties, String id) {
        String name = required(properties, id, "name");
        String url = required(properties, id, "url");
        String sha256 = required(properties, id, "sha256");
        String sizeText = required(properties, id, "size");
        String roleText = required(properties, id, "role");

        if (!SHA256.matcher(sha256).matches()) {
            throw new IllegalStateException(
                    "Invalid '" + id + ".sha256' in effnet-models.properties: expected 64 lower-case hex characters");
        }
        long size;
        try {
            size = Long.parseLong(sizeText);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid '" + id + ".size' in effnet-models.properties: expected a number", e);
        }
        // Zero is rejected too: the installer uses size as an exact expected length and sums it
        // into the progress total.
        if (size <= 0) {
            throw new IllegalStateException("Invalid '" + id + ".size' in effnet-models.properties: must be positive");
        }
        Role role;
        try {
            // Case-sensitive: the role must spell the constant exactly, e.g. BACKBONE.
            role = Role.valueOf(roleText);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Invalid '" + id + ".role' in effnet-models.properties: " + roleText, e);
        }
        // The installer joins the name onto the models dir, so a path segment in a
        // corrupted manifest entry must die here — before anything is downloaded or written.
        if (name.contains("/") || name.contains("\\")) {
            throw new IllegalStateException(
                    "Invalid '" + id + ".name' in effnet-models.properties: must not contain a path separator");
        }
        return new Entry(name, url, sha256, size, role);
    }

    private static String required(Properties properties, String id, String field) {
        String value = properties.getProperty(id + "." + field);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing key '" + id + "." + field + "' in effnet-models.properties");
        }
        // Values are trimmed, so stray spaces in the resource do not break hash or URL
        // comparisons.
        return value.trim();
    }
}
