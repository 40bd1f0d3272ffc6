/*
 * Builds the developer-mode try-out of the EffNet style model from a diagnosis of one track.
 * available gates the try-out, and analyzer returns a per-track function that diagnoses the
 * track's file and passes the diagnosis, the model hash and the current genre resolver to payload.
 * payload turns the diagnosis into timing facts, a top-ten ranking, genre chips and one
 * pretty-printed JSON block. A value of -1 means "not measured": it shows as "-" in the facts and
 * as JSON null for the patches and the three stage timings. The only state is the shared INSTANCE
 * and static constants.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.genre.StyleGenres;
import fr.zalritia.diggo.lib.mir.AnalysisProgress;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.StyleDiagnosis;
import fr.zalritia.diggo.lib.mir.StyleSuggestion;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The developer-mode diagnostic of the EffNet style model: runs the diagnostic analyzer
 * on a track and shows the per-stage timings, the top styles ranked by activation, the
 * genre chips the resolver derives from them, and the whole diagnosis as JSON.
 * Nothing is written to the settings.
 */
final class EffnetDevTry implements DevTryEngine {

    /**
     * The only instance, since the constructor is private; it keeps no per-call state, so it can
     * be shared.
     */
    static final EffnetDevTry INSTANCE = new EffnetDevTry();

    /** How many styles the ranking shows. */
    private static final int RANKING_SIZE = 10;

    /** Pretty-printing mapper for the JSON block. */
    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .build();

    private EffnetDevTry() {
    }

    @Override
    public String pluginId() {
        // The same id is written as the engine name in the JSON block.
        return "effnet";
    }

    @Override
    public boolean available(DiggoSettings settings) {
        // Both conditions must hold, and the short-circuit means the plugin status is only queried
        // when the entitlement check passes.
        return StyleAnalyzeSupport.entitled()
                && EffnetPluginWebHandler.status(settings).ready();
    }

    @Override
    public Function<Track, DevTryJob.Payload> analyzer(DiggoSettings settings) {
        // The analyzer is looked up once per analyzer() call, so every track passed to the
        // returned function uses the same engine.
        Optional<AudioStyleAnalyzer> analyzer = StyleAnalyzeSupport.diagnosticAnalyzer();
        if (analyzer.isEmpty()) {
            // No diagnostic analyzer: every track fails with a "not ready" message.
            return track -> {
                throw new DiggoException(Messages.t("settings.plugins.effnet.dev.not_ready"));
            };
        }
        AudioStyleAnalyzer engine = analyzer.get();
        return track -> {
            StyleDiagnosis d = engine.diagnose(track.filePath(), AnalysisProgress.NONE);
            // The genre resolver is read again for each track, not captured when the function is
            // built.
            return payload(track, engine.modelSha256(), d, GenreResolvers.current());
        };
    }

    /** The page projection of one diagnosis: the timing facts, the ranking, the chips, the JSON. */
    static DevTryJob.Payload payload(Track track, String modelSha256, StyleDiagnosis d,
                                     GenreMappingResolver resolver) {
        List<DevTryJob.Fact> facts = new ArrayList<>();
        facts.add(new DevTryJob.Fact(Messages.t("settings.plugins.effnet.dev.fact.decode"),
                elapsed(d.decodeMs())));
        facts.add(new DevTryJob.Fact(Messages.t("settings.plugins.effnet.dev.fact.mel"),
                elapsed(d.melMs())));
        facts.add(new DevTryJob.Fact(Messages.t("settings.plugins.effnet.dev.fact.inference"),
                elapsed(d.inferMs())));
        facts.add(new DevTryJob.Fact(Messages.t("settings.plugins.effnet.dev.fact.total"),
                elapsed(d.totalMs())));
        facts.add(new DevTryJob.Fact(Messages.t("settings.plugins.effnet.dev.fact.patches"),
                d.patches() == -1 ? "-" : String.valueOf(d.patches())));
        // An empty style list adds a result fact here, while the ranking, chips and JSON below are
        // still built from the empty list.
        if (d.styles().isEmpty()) {
            facts.add(new DevTryJob.Fact(Messages.t("settings.plugins.effnet.dev.fact.result"),
                    Messages.t("settings.plugins.effnet.dev.short")));
        }

        // The top styles with their raw activation, three decimals.
        List<DevTryJob.Fact> ranking = new ArrayList<>();
        // The bound is the smaller of ten and the list size, so three styles give a three-entry
        // ranking and no styles give an empty one.
        for (StyleSuggestion style : d.styles().subList(0, Math.min(RANKING_SIZE, d.styles().size()))) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so
            // 0.1234 shows as "0.123".
            ranking.add(new DevTryJob.Fact(style.label(),
                    String.format(Locale.ROOT, "%.3f", style.activation())));
        }

        // The chips come from the full style list, not only the ten ranked entries.
        List<MirGenreChip> chips = StyleGenres.chips(d.styles(), resolver);
        List<DevTryJob.Block> blocks = List.of(
                new DevTryJob.Block(Messages.t("settings.plugins.effnet.dev.json.title"),
                        json(track, modelSha256, d, chips), false));
        return new DevTryJob.Payload(facts, ranking, chips, blocks);
    }

    /** A stage duration through {@link DurationFormat}, or {@code -} when not measured. */
    private static String elapsed(long ms) {
        return ms == -1L ? "-" : DurationFormat.formatElapsed(ms);
    }

    private static String json(Track track, String modelSha256, StyleDiagnosis d, List<MirGenreChip> chips) {
        ObjectNode root = JSON.createObjectNode();
        ObjectNode t = root.putObject("track");
        t.put("id", track.id());
        t.put("title", track.title());
        // A missing artist or file path becomes a JSON null instead of throwing.
        t.put("artist", track.artist() != null ? track.artist().name() : null);
        t.put("file", track.filePath() != null ? track.filePath().toString() : null);
        root.put("engine", "effnet");
        root.put("modelSha256", modelSha256);
        ObjectNode timings = root.putObject("timingsMs");
        putTiming(timings, "decode", d.decodeMs());
        putTiming(timings, "mel", d.melMs());
        putTiming(timings, "inference", d.inferMs());
        timings.put("total", d.totalMs());
        if (d.patches() == -1) {
            root.putNull("patches");
        } else {
            root.put("patches", d.patches());
        }
        ArrayNode styles = root.putArray("styles");
        for (StyleSuggestion style : d.styles()) {
            ObjectNode n = styles.addObject();
            n.put("label", style.label());
            n.put("activation", style.activation());
        }
        ArrayNode chipNodes = root.putArray("chips");
        for (MirGenreChip chip : chips) {
            ObjectNode n = chipNodes.addObject();
            n.put("label", chip.label());
            // The chip probability is written under the same "activation" key as the styles, so
            // both arrays have the same shape.
            n.put("activation", chip.probability());
            n.put("confidence", chip.confidence().cssModifier());
        }
        // The mapper enables INDENT_OUTPUT, so the block is multi-line, indented JSON.
        return JSON.writeValueAsString(root);
    }

    /**
     * Writes a stage timing, turning the -1 "not measured" value into JSON null.
     */
    private static void putTiming(ObjectNode timings, String name, long ms) {
        if (ms == -1L) {
            timings.putNull(name); // not measured
        } else {
            timings.put(name, ms);
        }
    }
}
