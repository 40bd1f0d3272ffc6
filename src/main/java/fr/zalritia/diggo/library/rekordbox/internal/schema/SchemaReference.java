package fr.zalritia.diggo.library.rekordbox.internal.schema;

import fr.zalritia.diggo.lib.DiggoException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Loader for the metadata manifest JSON captured from Rekordbox DBs.
 *
 * <p>Manifests live under {@code /schema/rb-db<v>-manifest.json} and carry lightweight provenance
 * (Rekordbox app version, capture timestamp, excluded tables) without embedding the full DDL text.</p>
 *
 * <p>Full {@code CREATE TABLE} strings are stored in parallel files {@code /schema/rb-db<v>-schema-full.sql}
 * and loaded separately via {@link SchemaReferenceDdl}.</p>
 */
public record SchemaReference(
        int dbVersion,
        String rekordboxVersionTested,
        String capturedAt,
        int tableCount,
        String fingerprintSha256,
        List<String> excludedTables
) {

    /**
     * One shared mapper for every load; record components are bound from JSON fields of the same
     * names.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    /**
     * @param resourcePath e.g. <code>/schema/rb-db6-manifest.json</code>
     */
    public static SchemaReference loadFromClasspath(String resourcePath) {
        // The resource stream is closed by try-with-resources whether parsing succeeds or throws.
        try (InputStream in = SchemaReference.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null rather than throwing when the path is absent, so it
            // is checked explicitly.
            if (in == null) {
                throw new DiggoException("Schema reference not found on classpath: " + resourcePath);
            }
            return MAPPER.readValue(in, SchemaReference.class);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked so callers deal with a single exception type.
            throw new DiggoException("Failed to load schema reference: " + resourcePath, e);
        }
    }

    /**
     * Standard classpath path for a given Rekordbox metadata schema version (e.g. {@code 6} for db6).
     */
    public static String manifestPathForDbVersion(int dbVersion) {
        // Must match the naming in the class doc; for 6 this yields /schema/rb-db6-manifest.json.
        return "/schema/rb-db" + dbVersion + "-manifest.json";
    }
}
