package fr.zalritia.diggo.library.rekordbox.internal.schema;

import fr.zalritia.diggo.lib.DiggoException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Loads reference {@code CREATE TABLE} statements for a Rekordbox metadata schema version.
 *
 * <p>Source is {@code /schema/rb-db<v>-schema-full.sql} (full DDL as captured). When that file
 * is absent, unreadable or empty, callers may fall back to another schema version.</p>
 */
public final class SchemaReferenceDdl {

    private SchemaReferenceDdl() {}

    /**
     * @param dbVersion Rekordbox metadata schema version (e.g. {@code 6})
     * @return table name → {@code CREATE TABLE} statement (SQLite flavor)
     * @throws DiggoException when the SQL resource is missing or unreadable
     */
    public static Map<String, String> load(int dbVersion) {
        // Same naming scheme as the manifest; for 6 this gives /schema/rb-db6-schema-full.sql.
        String resource = "/schema/rb-db" + dbVersion + "-schema-full.sql";
        try (InputStream in = SchemaReferenceDdl.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new DiggoException("Schema SQL not found on classpath: " + resource);
            }
            // The whole file is read into memory and decoded as UTF-8 before parsing.
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty or statement-free file returns a map without entries rather than throwing,
            // which is why loadOrFallback also checks for emptiness.
            return SchemaDiff.parseCreateTables(sql);
        } catch (IOException e) {
            throw new DiggoException("Failed to load schema SQL: " + resource, e);
        }
    }

    /**
     * Loads {@code primaryDbVersion}; if that fails or yields an empty map, loads {@code fallbackDbVersion}.
     */
    public static Map<String, String> loadOrFallback(int primaryDbVersion, int fallbackDbVersion) {
        try {
            // A missing or unreadable primary throws DiggoException; that is swallowed so the
            // fallback still runs.
            Map<String, String> primary = load(primaryDbVersion);
            if (!primary.isEmpty()) {
                return primary;
            }
        } catch (DiggoException ignored) {
            // try fallback
        }
        // Fallback errors are not caught, so when both versions fail, only the fallback's
        // exception reaches the caller.
        return load(fallbackDbVersion);
    }
}
