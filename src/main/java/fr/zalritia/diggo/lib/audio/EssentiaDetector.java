package fr.zalritia.diggo.lib.audio;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Finds the Essentia music extractor ({@code essentia_streaming_extractor_music}) used for BPM
 * and key analysis: first at the path set by the {@code diggo.essentia.path} system property or
 * the {@code DIGGO_ESSENTIA_PATH} environment variable, then on the {@code PATH} and the usual
 * package-manager folders. Each {@link #probe()} looks again, so an extractor installed while
 * Diggo runs is picked up.
 */
public final class EssentiaDetector {

    /** Binary name of the Essentia extractor. */
    static final String BINARY = "essentia_streaming_extractor_music";

    static final String PATH_PROPERTY = "diggo.essentia.path";
    static final String PATH_ENV = "DIGGO_ESSENTIA_PATH";

    private static final List<String> EXTRA_DIRS = List.of("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin");

    private static volatile Optional<Path> last;

    private EssentiaDetector() {
    }

    /** The extractor binary, or empty when none is found. */
    public static Optional<Path> probe() {
        List<String> explicit = new ArrayList<>();
        String property = System.getProperty(PATH_PROPERTY);
        if (property != null) {
            explicit.add(property);
        }
        String env = System.getenv(PATH_ENV);
        if (env != null) {
            explicit.add(env);
        }
        Optional<Path> found = FfmpegDetector.findExecutable(explicit, BINARY, EXTRA_DIRS);
        FfmpegDetector.logChange("Essentia extractor", found, last);
        last = found;
        return found;
    }

    /** Whether the extractor is found now. */
    public static boolean isAvailable() {
        return probe().isPresent();
    }

    /** The OS family Diggo runs on, for the install instructions. */
    public static FfmpegDetector.OsFamily osFamily() {
        return FfmpegDetector.osFamily();
    }
}
