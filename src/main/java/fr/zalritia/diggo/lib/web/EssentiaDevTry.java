/*
 * Runs the Essentia extractor on one track and turns its output into a developer try-out payload.
 * analyzer() resolves the binary, builds one EssentiaAnalyzer and returns a function that times
 * the analysis, maps it through MirFieldMapper and passes everything to payload(). payload()
 * formats the headline facts, reads the extractor's JSON report into display blocks, then deletes
 * that report. The deletion sits in a finally, so the report file is removed even when formatting
 * or reading fails.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.mir.EssentiaAnalyzer;
import fr.zalritia.diggo.lib.mir.MirAnalysis;
import fr.zalritia.diggo.lib.mir.MirAnalysisResult;
import fr.zalritia.diggo.lib.mir.MirFieldMapper;
import fr.zalritia.diggo.lib.mir.MirMappedFields;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Essentia plugin's developer {@link DevTryEngine}: analyse the track with
 * {@link EssentiaAnalyzer} and re-use {@link MirFieldMapper} to show how those sub-scores would
 * land on the stored Diggo fields. The JSON report the extractor writes is read here and then
 * deleted — the try-out never touches the library.
 *
 * <p>Only available when Essentia's binary probe finds the extractor.
 */
final class EssentiaDevTry implements DevTryEngine {

    /**
     * The only instance; the private constructor below prevents others.
     */
    static final EssentiaDevTry INSTANCE = new EssentiaDevTry();

    /**
     * Test seam: when non-null, the try-out builds its {@link EssentiaAnalyzer} with this runner
     * instead of spawning the real binary.
     */
    static volatile EssentiaAnalyzer.ProcessRunner processRunnerOverride;

    private static final Logger log = LoggerFactory.getLogger(EssentiaDevTry.class);
    /**
     * Upper bound, in characters, for each pretty-printed block; cap() cuts anything longer.
     */
    private static final int MAX_BLOCK_CHARS = 200_000;
    /**
     * Accepts raw control characters inside JSON strings, so such a report still parses instead of
     * falling back to the error block.
     */
    private static final ObjectMapper READ = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();
    /**
     * Indented output, so each block shows as multi-line JSON.
     */
    private static final ObjectMapper WRITE =
            JsonMapper.builder().enable(SerializationFeature.INDENT_OUTPUT).build();
    private static final String ID = "essentia";

    private EssentiaDevTry() {
    }

    @Override
    public String pluginId() {
        return ID;
    }

    @Override
    public boolean available(DiggoSettings settings) {
        // Depends only on the probe, which runs again on every call.
        return EssentiaDetector.probe().isPresent();
    }

    @Override
    public Function<Track, DevTryJob.Payload> analyzer(DiggoSettings settings) {
        // Probes again rather than trusting an earlier available() result: if the extractor is
        // gone, a DiggoException is thrown before any analysis starts.
        Path binary = EssentiaDetector.probe()
                .orElseThrow(() -> new DiggoException(Messages.t("error.essentia_unavailable")));
        // The volatile field is read once, so the null check and the constructor call see the same
        // runner.
        EssentiaAnalyzer.ProcessRunner runner = processRunnerOverride;
        EssentiaAnalyzer essentia = runner == null
                ? new EssentiaAnalyzer(binary)
                : new EssentiaAnalyzer(binary, EssentiaAnalyzer.DEFAULT_TIMEOUT, runner);
        // Every call of the returned function reuses the one analyzer built above.
        return track -> {
            long started = System.nanoTime();
            MirAnalysisResult result = essentia.analyze(track.filePath());
            // Nanoseconds to milliseconds, truncated: 2_500_000_000 ns gives 2500 ms. Only
            // analyze() is timed, not the mapping or formatting.
            long ms = (System.nanoTime() - started) / 1_000_000L;
            MirAnalysis analysis = result.analysis();
            // Called with null as the first argument, so the only track input the mapper receives
            // is this analysis.
            MirMappedFields mapped = MirFieldMapper.map(null, analysis);
            return payload(track, result, analysis, mapped, ms);
        };
    }

    static DevTryJob.Payload payload(Track track,
                                     MirAnalysisResult result,
                                     MirAnalysis analysis,
                                     MirMappedFields mapped,
                                     long ms) {
        try {
            List<DevTryJob.Fact> facts = facts(analysis, mapped, ms);
            // Only facts and blocks are filled; the two middle lists stay empty.
            return new DevTryJob.Payload(facts, List.of(), List.of(), blocks(result));
        } finally {
            deleteReport(result);
        }
    }

    private static List<DevTryJob.Fact> facts(MirAnalysis analysis,
                                              MirMappedFields mapped,
                                              long ms) {
        List<DevTryJob.Fact> facts = new ArrayList<>();
        // Raw and stored BPM sit side by side, so the try-out shows how MirFieldMapper changes the
        // value.
        facts.add(fact("bpm", number(analysis.bpm(), "%.1f")));
        facts.add(fact("bpm_stored", number(mapped.bpmOrNull(), "%.1f")));
        // A null scale becomes "" and trim() drops the trailing space, so the key name shows
        // alone; a missing key name shows "-".
        facts.add(fact("key", analysis.keyName() == null ? "-"
                : (analysis.keyName() + " " + Objects.toString(analysis.scale(), "")).trim()));
        facts.add(fact("camelot", camelot(mapped)));
        facts.add(fact("strength", String.format(Locale.ROOT, "%.2f", analysis.strength())));
        facts.add(fact("relative_strength", number(analysis.firstToSecondRelativeStrength(), "%.2f")));
        facts.add(fact("danceability", number(analysis.danceability(), "%.2f")));
        facts.add(fact("loudness", number(analysis.loudnessLufs(), "%.1f")));
        facts.add(fact("dynamic", number(analysis.dynamicComplexity(), "%.2f")));
        // A null or blank comment block both show "-".
        facts.add(fact("labels", mapped.diggoCommentBlock() == null
                || mapped.diggoCommentBlock().isBlank() ? "-" : mapped.diggoCommentBlock()));
        facts.add(fact("duration", DurationFormat.formatElapsed(ms)));
        return facts;
    }

    private static DevTryJob.Fact fact(String suffix, String value) {
        // The label is a message key built from the suffix; "bpm" looks up
        // settings.plugins.essentia.dev.fact.bpm.
        return new DevTryJob.Fact(Messages.t("settings.plugins.essentia.dev.fact." + suffix), value);
    }

    private static String camelot(MirMappedFields mapped) {
        // An unsure key takes precedence over any Camelot value.
        if (mapped.keyUnsure()) {
            return Messages.t("settings.plugins.essentia.dev.fact.key_unsure_value");
        }
        return mapped.camelotKeyOrNull() == null ? "-" : mapped.camelotKeyOrNull();
    }

    private static String number(Double value, String format) {
        // Locale.ROOT always uses a dot as decimal separator: 123.456 with "%.1f" gives "123.5";
        // null gives "-".
        return value == null ? "-" : String.format(Locale.ROOT, format, value);
    }

    private static List<DevTryJob.Block> blocks(MirAnalysisResult result) {
        List<DevTryJob.Block> blocks = new ArrayList<>();
        JsonNode root;
        try {
            // A null path, a missing file or unparsable JSON all land in the catch below.
            root = READ.readTree(Files.readString(result.tempSidecarJson()));
        } catch (IOException | RuntimeException e) {
            // On failure there is one "full" block holding the error text, or the exception's
            // toString() when it has no message.
            blocks.add(new DevTryJob.Block(block("full"),
                    Objects.requireNonNullElse(e.getMessage(), e.toString()), false));
            return blocks;
        }
        // Sections come in a fixed order, and any section absent from the report is skipped.
        // Section blocks pass true where the full block passes false.
        for (String section : List.of("rhythm", "tonal", "metadata")) {
            JsonNode node = root.get(section);
            if (node != null) {
                blocks.add(new DevTryJob.Block(block(section),
                        cap(WRITE.writeValueAsString(node)), true));
            }
        }
        // The whole report is always the last block.
        blocks.add(new DevTryJob.Block(block("full"),
                cap(WRITE.writeValueAsString(root)), false));
        return blocks;
    }

    private static String block(String suffix) {
        return Messages.t("settings.plugins.essentia.dev.block." + suffix);
    }

    private static String cap(String text) {
        // For example, 250,000 characters keep the first 200,000 plus the truncation marker.
        return text.length() <= MAX_BLOCK_CHARS
                ? text
                : text.substring(0, MAX_BLOCK_CHARS) + "\n... (truncated)";
    }

    /** Best-effort delete of the per-try-out report. */
    private static void deleteReport(MirAnalysisResult result) {
        // With no report path there is nothing to delete.
        if (result.tempSidecarJson() == null) {
            return;
        }
        try {
            // A file that is already gone is not an error. An I/O failure is only logged at debug
            // level, so the payload is still returned.
            Files.deleteIfExists(result.tempSidecarJson());
        } catch (IOException e) {
            log.debug("Could not delete the Essentia try-out report: {}", e.toString());
        }
    }
}
