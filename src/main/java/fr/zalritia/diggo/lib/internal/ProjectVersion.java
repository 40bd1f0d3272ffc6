package fr.zalritia.diggo.lib.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The running project version: {@code app.version} of the bundled {@code version.properties},
 * else the jar manifest's Implementation-Version, else {@code dev}. Read once.
 */
public final class ProjectVersion {

    private static final String RESOURCE = "version.properties";

    /**
     * Computed once when the class loads; a later change to the resource or manifest is not seen.
     */
    private static final String VERSION = read();

    private ProjectVersion() {
    }

    public static String get() {
        return VERSION;
    }

    private static String read() {
        // The class loader resolves the name from the classpath root, not from this class's
        // package.
        try (InputStream in = ProjectVersion.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                String version = props.getProperty("app.version");
                if (version != null && !version.isBlank()) {
                    // A blank app.version falls through to the manifest, just as a missing one
                    // does.
                    return version.strip();
                }
            }
        } catch (IOException e) {
            // Falls through to the manifest.
        }
        // This is null when the classes are not run from a jar whose manifest carries the
        // attribute, which gives "dev".
        String manifest = ProjectVersion.class.getPackage().getImplementationVersion();
        return manifest != null ? manifest : "dev";
    }
}
