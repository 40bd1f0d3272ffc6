package fr.zalritia.diggo.core;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Build information from git commit and build timestamp.
 *
 * <p>This class is thread-safe and uses a singleton pattern for consistent data across the
 * application.
 */
public class BuildInfo {

    /**
     * The starting year of the project.
     * Used to calculate copyright year ranges.
     */
    private static final int PROJECT_START_YEAR = 2026;

    private static final BuildInfo INSTANCE = new BuildInfo();

    /** Git commit hash (short), from git.properties or "unknown" */
    private final String commitHash;

    /** Build timestamp from git, from git.properties or "unknown" */
    private final String buildDate;

    /** Application version, from version.properties or manifest */
    private final String version;

    /** Private constructor for singleton pattern */
    private BuildInfo() {
        Properties gitProps = readGitProperties();
        // Both git values fall back to "unknown" when git.properties is absent or unreadable;
        // getCopyrightYears depends on that literal.
        this.commitHash = gitProps.getProperty("git.commit.id.abbrev", "unknown");
        this.buildDate = gitProps.getProperty("git.build.time", "unknown");
        this.version = readVersion();
    }

    /**
     * Gets the singleton instance with build information.
     *
     * @return The build information instance
     */
    public static BuildInfo getInstance() {
        return INSTANCE;
    }

    private Properties readGitProperties() {
        Properties props = new Properties();
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("git.properties")) {
            if (is != null) {
                props.load(is);
            }
        } catch (IOException e) {
            // Silently ignore; properties will retain default/empty values
        }
        return props;
    }

    private String readVersion() {
        // First try version.properties
        Properties versionProps = new Properties();
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("version.properties")) {
            if (is != null) {
                versionProps.load(is);
                String version = versionProps.getProperty("app.version");
                if (version != null && !version.isEmpty()) {
                    return version;
                }
            }
        } catch (IOException e) {
            // Silently ignore
        }

        // Fallback to jar manifest
        Package pkg = getClass().getPackage();
        // Null when the manifest has no Implementation-Version, for example when running from
        // classes rather than a jar.
        String version = pkg.getImplementationVersion();
        return version != null ? version : "dev";
    }

    /**
     * @return The git commit hash (short), or "unknown"
     */
    public String getCommitHash() {
        return commitHash;
    }

    /**
     * @return The build date, or "unknown"
     */
    public String getBuildDate() {
        return buildDate;
    }

    /**
     * @return The application version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Builds the copyright years from the project start year and the build date.
     *
     * @return The start year, or "start-build" when the build year differs; the start year
     *     alone as fallback
     */
    public String getCopyrightYears() {
        if ("unknown".equals(buildDate)) {
            return String.valueOf(PROJECT_START_YEAR);
        }

        try {
            // Parse the build date using java.time (thread-safe)
            LocalDate buildLocalDate = LocalDate.parse(buildDate, DateTimeFormatter.ISO_LOCAL_DATE);
            int buildYear = buildLocalDate.getYear();

            if (buildYear == PROJECT_START_YEAR) {
                return String.valueOf(PROJECT_START_YEAR);
            } else {
                // A build year of 2028 gives "2026-2028"; an earlier year would give a reversed
                // range in the same form.
                return PROJECT_START_YEAR + "-" + buildYear;
            }
        } catch (Exception e) {
            // Fallback to start year only
            return String.valueOf(PROJECT_START_YEAR);
        }
    }

    /**
     * @return Copyright years, version, commit hash and build date
     */
    public String getCopyrightAndVersion() {
        return String.format("%s - v%s - build %s - %s", getCopyrightYears(), version, commitHash, buildDate);
    }

    /**
     * @return Copyright years, product name, version, commit hash and build date
     */
    public String getFormattedBuildInfo() {
        return String.format("%s diggo.cloud - v%s - build %s - %s", getCopyrightYears(), version, commitHash, buildDate);
    }
}
