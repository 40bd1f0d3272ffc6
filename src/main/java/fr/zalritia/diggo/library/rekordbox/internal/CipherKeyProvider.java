package fr.zalritia.diggo.library.rekordbox.internal;

/**
 * Supplies the passphrase handed to the SQLCipher driver when a Rekordbox database is opened.
 *
 * <p>No key is held here: the run configures it, through the {@value #KEY_PROPERTY} system
 * property first, then the {@value #KEY_ENV} environment variable. When neither is set the key
 * is empty, and an empty key makes the driver open plain (unencrypted) SQLite files, which is
 * how the bundled demo library and test databases are made.
 */
public final class CipherKeyProvider {

    /** System property carrying the database passphrase. */
    public static final String KEY_PROPERTY = "diggo.rekordbox.cipherKey";

    /** Environment variable carrying the database passphrase. */
    public static final String KEY_ENV = "DIGGO_REKORDBOX_CIPHER_KEY";

    private CipherKeyProvider() {}

    /**
     * The configured passphrase, or {@code ""} (no cipher) when none is set.
     */
    public static String getKey() {
        // The property wins over the environment; a blank value counts as unset and falls through.
        String property = System.getProperty(KEY_PROPERTY);
        if (property != null && !property.isBlank()) {
            // Surrounding whitespace is never part of the key.
            return property.strip();
        }
        String env = System.getenv(KEY_ENV);
        if (env != null && !env.isBlank()) {
            return env.strip();
        }
        return "";
    }
}
