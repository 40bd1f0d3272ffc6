/*
 * Reads the bundled YAML into default-origin mapping rows. The root must be a map whose mappings
 * key holds a list of maps, each with source and diggo values. Source labels are trimmed and diggo
 * targets are kept as given. Every failure surfaces as a DiggoException.
 */
package fr.zalritia.diggo.lib.genre;

import fr.zalritia.diggo.lib.DiggoException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads built-in genre mapping rows from {@code /genre/genre-mapping-defaults.yaml}.
 */
public final class GenreMappingDefaults {

    private static final String RESOURCE = "/genre/genre-mapping-defaults.yaml";

    private GenreMappingDefaults() {}

    /**
     * Parses the bundled mapping YAML.
     *
     * @return immutable list of default mapping rows
     * @throws DiggoException if the resource is missing or malformed
     */
    public static List<GenreMappingEntry> load() {
        // When the resource is missing, requireNonNull throws with the path as its message, and
        // the generic catch below wraps that in a DiggoException.
        try (InputStream in = Objects.requireNonNull(
                GenreMappingDefaults.class.getResourceAsStream(RESOURCE), RESOURCE)) {
            // SnakeYAML yields plain Maps, Lists and scalars, hence the instanceof check at each
            // level.
            var root = new Yaml().load(in);
            if (!(root instanceof Map<?, ?> map)) {
                throw new DiggoException("Invalid genre defaults YAML: expected mapping root");
            }
            var mappingsObj = map.get("mappings");
            if (!(mappingsObj instanceof List<?> mappings)) {
                throw new DiggoException("Invalid genre defaults YAML: missing mappings list");
            }
            List<GenreMappingEntry> entries = new ArrayList<>(mappings.size());
            for (var rowObj : mappings) {
                if (!(rowObj instanceof Map<?, ?> row)) {
                    throw new DiggoException("Invalid genre defaults YAML: mapping row must be a map");
                }
                String source = stringField(row, "source");
                String diggo = stringField(row, "diggo");
                // Rows come out unscoped and in file order. Duplicate source labels are all kept,
                // and GenreMappingResolver keeps the last one for a folded label.
                entries.add(new GenreMappingEntry(source.trim(), diggo, GenreMappingOrigin.DEFAULT));
            }
            return List.copyOf(entries);
        } catch (DiggoException e) {
            // Rethrown unchanged so the specific messages are not rewrapped by the generic catch.
            throw e;
        } catch (Exception e) {
            throw new DiggoException("Failed to load genre mapping defaults", e);
        }
    }

    private static String stringField(Map<?, ?> row, String key) {
        Object value = row.get(key);
        if (value == null) {
            throw new DiggoException("Invalid genre defaults YAML: missing " + key);
        }
        // toString accepts any scalar, so an unquoted 1990 becomes "1990"; only an absent or null
        // value fails.
        return value.toString();
    }
}
