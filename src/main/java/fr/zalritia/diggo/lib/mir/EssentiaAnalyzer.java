/*
 * Turns one audio file into an MirAnalysis by running an external Essentia binary that writes a
 * JSON report to a fresh temporary file. analyze creates that file, hands it to a ProcessRunner,
 * treats any non-zero exit code as failure, then reads fixed dotted paths from the report. On
 * success the file travels back inside MirAnalysisResult; on any failure it is deleted and an
 * EssentiaAnalysisException is thrown.
 */
package fr.zalritia.diggo.lib.mir;

import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/// Runs an Essentia binary and parses the resulting JSON report.
///
/// The temporary JSON report is returned with the parsed fields; on failure it is deleted.
public final class EssentiaAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(EssentiaAnalyzer.class);
    /**
     * Shared by every call; it accepts raw control characters inside JSON strings, which strict
     * parsing would reject.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
            .build();

    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(90);

    private final Path essentiaBinary;
    private final Duration timeout;
    private final ProcessRunner processRunner;

    public EssentiaAnalyzer(final Path essentiaBinary) {
        this(essentiaBinary, DEFAULT_TIMEOUT);
    }

    public EssentiaAnalyzer(final Path essentiaBinary, final Duration timeout) {
        this(essentiaBinary, timeout, new CliProcessRunner(essentiaBinary, timeout));
    }

    /**
     * Every constructor ends here; when a runner is passed in, the timeout is only validated and
     * logged, and enforcing it is left to that runner.
     */
    public EssentiaAnalyzer(final Path essentiaBinary, final Duration timeout, final ProcessRunner processRunner) {
        this.essentiaBinary = Objects.requireNonNull(essentiaBinary, "essentiaBinary");
        this.timeout = requirePositive(timeout);
        this.processRunner = Objects.requireNonNull(processRunner, "processRunner");
    }

    /**
     * The returned report file is not deleted here, so the caller owns it. The file is created
     * before the try block, so a failure to create it leaves nothing to clean up.
     */
    public MirAnalysisResult analyze(final Path audioFile) {
        Objects.requireNonNull(audioFile, "audioFile");
        Path output = createOutputFile();
        final long started = System.nanoTime();
        try {
            log.trace("Running {} on {} -> {} (timeout {}s)",
                    essentiaBinary, audioFile, output, timeout.toSeconds());
            final int exitCode = processRunner.run(audioFile, output);
            log.trace("Essentia exit code {} after {}",
                    exitCode, DurationFormat.formatElapsed(elapsedMs(started)));
            // Only exit code 0 counts as success; otherwise the report is never read.
            if (exitCode != 0) {
                log.debug("MIR analysis failed for {}: Essentia exit code {}", audioFile.getFileName(), exitCode);
                throw new EssentiaAnalysisException("Essentia could not analyze this audio file.");
            }
            log.trace("Essentia JSON report: {} bytes", Files.size(output));
            final MirAnalysis analysis = parse(output);
            log.debug("MIR result for {} in {}: {}", audioFile.getFileName(),
                    DurationFormat.formatElapsed(elapsedMs(started)), analysis.describe());
            return new MirAnalysisResult(analysis, output);
        } catch (EssentiaAnalysisException e) {
            deleteOutput(output);
            throw e;
        } catch (Exception e) {
            deleteOutput(output);
            throw new EssentiaAnalysisException("Essentia could not analyze this audio file.", e);
        }
    }

    /// Elapsed time since `startedNanos` ([System#nanoTime()]), in whole milliseconds.
    private static long elapsedMs(final long startedNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos);
    }

    private Path createOutputFile() {
        try {
            return Files.createTempFile("diggo-essentia-", ".json");
        } catch (IOException e) {
            throw new EssentiaAnalysisException("Could not prepare MIR analysis output.", e);
        }
    }

    /**
     * Each field tries its first path, then the tonal.key_edma or alternate loudness name.
     * Strength alone becomes 0.0 when absent, because MirAnalysis stores it as a primitive double.
     */
    private static MirAnalysis parse(final Path output) throws IOException {
        final JsonNode root = MAPPER.readTree(output.toFile());
        return new MirAnalysis(
                number(root, "rhythm.bpm"),
                text(root, "tonal.key_key", "tonal.key_edma.key"),
                text(root, "tonal.key_scale", "tonal.key_edma.scale"),
                numberOrZero(root, "tonal.key_strength", "tonal.key_edma.strength"),
                number(root,
                        "tonal.key_first_to_second_relative_strength",
                        "tonal.key_edma.first_to_second_relative_strength"),
                number(root, "rhythm.danceability"),
                number(root, "lowlevel.loudness_ebu128.integrated",
                        "lowlevel.loudness_ebu128.integrated_loudness"),
                number(root, "lowlevel.dynamic_complexity"));
    }

    /// Returns the first numeric value found among the dotted `paths`, or `null`.
    private static Double number(final JsonNode root, final String... paths) {
        // A node holding text such as "120" is skipped rather than converted; only JSON numbers
        // count.
        for (String path : paths) {
            final JsonNode node = at(root, path);
            if (node.isNumber()) {
                log.trace("MIR field {} = {}", path, node.doubleValue());
                return node.doubleValue();
            }
        }
        log.trace("MIR field not found (tried {})", String.join(", ", paths));
        return null;
    }

    private static double numberOrZero(final JsonNode root, final String... paths) {
        final Double value = number(root, paths);
        return value == null ? 0.0 : value;
    }

    /// Returns the first textual value found among the dotted `paths`, or `null`.
    private static String text(final JsonNode root, final String... paths) {
        for (String path : paths) {
            final JsonNode node = at(root, path);
            if (node.isTextual()) {
                log.trace("MIR field {} = {}", path, node.textValue());
                return node.textValue();
            }
        }
        log.trace("MIR field not found (tried {})", String.join(", ", paths));
        return null;
    }

    /**
     * JsonNode.path returns a missing node instead of null, so the walk never throws: rhythm.bpm
     * on a report without rhythm yields a missing node whose isNumber and isTextual are false.
     */
    private static JsonNode at(final JsonNode root, final String dottedPath) {
        JsonNode node = root;
        for (String segment : dottedPath.split("\\.")) {
            node = node.path(segment);
        }
        return node;
    }

    private static Duration requirePositive(final Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        return timeout;
    }

    private static void deleteOutput(final Path output) {
        try {
            Files.deleteIfExists(output);
        } catch (IOException ignored) {
            // Best-effort cleanup of temporary analysis files.
        }
    }

    /**
     * Implementations must write the report to outputJson and return the exit code, 0 meaning
     * success; analyze wraps any exception other than EssentiaAnalysisException.
     */
    @FunctionalInterface
    public interface ProcessRunner {
        int run(Path audioFile, Path outputJson) throws Exception;
    }

    private static final class CliProcessRunner implements ProcessRunner {
        private final Path binary;
        private final Duration timeout;

        private CliProcessRunner(final Path binary, final Duration timeout) {
            this.binary = binary;
            this.timeout = timeout;
        }

        @Override
        public int run(final Path audioFile, final Path outputJson) throws IOException, InterruptedException {
            // Arguments are separate argv entries in the order binary, audio file, report path, so
            // paths with spaces need no quoting. Discarding both streams means the child never
            // blocks on an unread pipe.
            final Process process = new ProcessBuilder(binary.toString(), audioFile.toString(), outputJson.toString())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // On expiry the process is killed and the exception passes through analyze unwrapped,
            // after the report is deleted.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new EssentiaAnalysisException("Essentia analysis timed out.");
            }
            return process.exitValue();
        }
    }
}
