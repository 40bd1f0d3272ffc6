/*
 * Wraps a lazily built EffNet backend as an AudioStyleAnalyzer, turning its class scores into
 * labelled style suggestions. diagnose checks readiness, then takes the shared backend through
 * acquire, which counts the call as in flight. It then times the analysis, maps up to 20 top class
 * indices to labels through the backend's class list, and always calls release. The fields
 * backend, inFlight, retired and closed are guarded by the object's monitor. retire and close only
 * mark the state and close the backend at once when idle; otherwise the release that brings
 * inFlight to zero closes it. After close, acquire throws, while after retire the next acquire
 * builds a fresh backend.
 */
package fr.zalritia.diggo.provider.effnet;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.mir.AnalysisProgress;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.AudioStyleStatus;
import fr.zalritia.diggo.lib.mir.StyleDiagnosis;
import fr.zalritia.diggo.lib.mir.StyleSuggestion;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.provider.effnet.audio.AudioDecodeException;
import fr.zalritia.diggo.provider.effnet.audio.FfmpegPcmReader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EffNet-discogs as an {@link AudioStyleAnalyzer}.
 *
 * <h2>Backend lifecycle</h2>
 * One backend, created lazily (only once an analysis runs) and shared by
 * concurrent analyses. After {@link #retire} or {@link #close} it is closed
 * once the last in-flight analysis ends. The backend is injectable for tests.
 */
public final class EffnetStyleAnalyzer implements AudioStyleAnalyzer, AutoCloseable {

    public static final String ID = "effnet";

    private static final Logger log = LoggerFactory.getLogger(EffnetStyleAnalyzer.class);

    /** Session lifecycle, injectable for tests. */
    interface Backend extends AutoCloseable {
        List<String> classes();

        EffnetResult analyze(java.nio.file.Path audio) throws AudioDecodeException;

        /** Progress-reporting variant; defaults to the silent one. */
        default EffnetResult analyze(java.nio.file.Path audio, AnalysisProgress progress)
                throws AudioDecodeException {
            return analyze(audio);
        }

        @Override void close();
    }

    private final Supplier<EffnetEnvironment.Status> status;
    /**
     * Unlike the other two arguments, this value is not null-checked and is returned as given.
     */
    private final String modelSha256;
    private final Supplier<Backend> backendFactory;

    /**
     * Null until the first acquire, and again after an idle release, retire or close hands it over
     * for closing.
     */
    private Backend backend;
    /**
     * Counts analyses between acquire and release, and is only changed under the monitor.
     */
    private int inFlight;
    private boolean retired;
    private boolean closed;

    /** Production wiring; the model hash comes straight from the manifest. */
    public EffnetStyleAnalyzer(EffnetEnvironment environment) {
        // backboneSha256 runs here, so a manifest without a backbone entry makes construction
        // throw IllegalStateException. The factory is only a lambda, so EngineBackend and its
        // ffmpeg lookup wait until the first acquire.
        this(environment::status, backboneSha256(), () -> new EngineBackend(environment));
    }

    EffnetStyleAnalyzer(Supplier<EffnetEnvironment.Status> status, String modelSha256,
                        Supplier<Backend> backendFactory) {
        this.status = Objects.requireNonNull(status, "status");
        this.modelSha256 = modelSha256;
        this.backendFactory = Objects.requireNonNull(backendFactory, "backendFactory");
    }

    private static String backboneSha256() {
        // If several entries have the BACKBONE role, the first in manifest order supplies the
        // hash.
        return EffnetModelManifest.load().stream()
                .filter(m -> m.role() == EffnetModelManifest.Role.BACKBONE)
                .findFirst()
                .map(EffnetModelManifest.Entry::sha256)
                .orElseThrow(() -> new IllegalStateException("No backbone in the model manifest"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String modelSha256() {
        return modelSha256;
    }

    @Override
    public AudioStyleStatus status() {
        try {
            // The switch has no default branch, so adding a Status variant will not compile until
            // it is given a reason key here.
            return switch (status.get()) {
                case EffnetEnvironment.Status.Ready r -> AudioStyleStatus.ok();
                case EffnetEnvironment.Status.NoFfmpeg n ->
                        AudioStyleStatus.notReady("no-ffmpeg", List.of());
                case EffnetEnvironment.Status.ModelsMissing m ->
                        AudioStyleStatus.notReady("models-missing", m.names());
                case EffnetEnvironment.Status.ModelsCorrupt c ->
                        AudioStyleStatus.notReady("models-corrupt", c.names());
                case EffnetEnvironment.Status.OrtUnavailable o ->
                        AudioStyleStatus.notReady("runtime-unavailable", List.of(o.reason()));
                case EffnetEnvironment.Status.UnsupportedPlatform u ->
                        AudioStyleStatus.notReady("unsupported-platform", List.of(u.reason()));
            };
        } catch (RuntimeException e) {
            // A failing status check degrades to "unavailable".
            String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return AudioStyleStatus.notReady("runtime-unavailable", List.of(detail));
        }
    }

    @Override
    public List<StyleSuggestion> analyze(java.nio.file.Path audio) {
        return analyze(audio, AnalysisProgress.NONE);
    }

    @Override
    public List<StyleSuggestion> analyze(java.nio.file.Path audio, AnalysisProgress progress) {
        return diagnose(audio, progress).styles();
    }

    @Override
    public StyleDiagnosis diagnose(java.nio.file.Path audio, AnalysisProgress progress) {
        Objects.requireNonNull(audio, "audio");
        // Readiness is checked before acquire, so a not-ready environment throws DiggoException
        // without ever building a backend.
        AudioStyleStatus current = status();
        if (!current.ready()) {
            throw new DiggoException("EffNet is not ready: " + current.reasonKey());
        }
        // acquire sits outside the try. If it throws, because the analyzer is closed or the
        // factory fails, inFlight was never incremented, so release must not run.
        Backend engine = acquire();
        try {
            // Timed end to end, next to the parts the engine breaks down.
            long started = System.nanoTime();
            EffnetResult result = engine.analyze(audio, progress);
            // Integer division truncates, so 1,999,999 ns counts as 1 ms.
            long totalMs = (System.nanoTime() - started) / 1_000_000;
            // An empty result still yields a diagnosis that keeps the patch count and the timings.
            if (result.isEmpty()) {
                return new StyleDiagnosis(List.of(), result.patches(),
                        result.decodeMs(), result.melMs(), result.inferMs(), totalMs);
            }
            List<String> classes = engine.classes();
            List<StyleSuggestion> styles = new ArrayList<>();
            // The order returned by top(20) is kept, so styles.get(0) in the log below is its
            // first entry. Each index must be valid in the classes list.
            for (var top : result.top(20)) {
                styles.add(StyleSuggestion.fromDiscogsClass(
                        classes.get(top.index()), top.score()));
            }
            // This guards styles.get(0) in the log line when top returns nothing.
            if (styles.isEmpty()) {
                return new StyleDiagnosis(List.of(), result.patches(),
                        result.decodeMs(), result.melMs(), result.inferMs(), totalMs);
            }
            log.debug("EffNet analysed {}: {} patches, top '{}', decode {}, mel {}, infer {}",
                    audio.getFileName(), result.patches(), styles.get(0).label(),
                    DurationFormat.formatElapsed(result.decodeMs()),
                    DurationFormat.formatElapsed(result.melMs()),
                    DurationFormat.formatElapsed(result.inferMs()));
            return new StyleDiagnosis(styles, result.patches(), result.decodeMs(),
                    result.melMs(), result.inferMs(), totalMs);
        } finally {
            // Runs even when the analysis throws, so a failed decode cannot leave inFlight raised
            // and block the deferred close.
            release();
        }
    }

    /**
     * A backend is created on first use, and again after an idle release, retire or close has
     * cleared it, unless closed is set.
     */
    private synchronized Backend acquire() {
        if (closed) {
            throw new IllegalStateException("EffnetStyleAnalyzer is closed");
        }
        if (backend == null) {
            backend = backendFactory.get();
        }
        inFlight++;
        return backend;
    }

    /**
     * For example, with two analyses in flight when retire is called, retire closes nothing. The
     * first release brings inFlight to 1 and also closes nothing. The second brings it to 0 and
     * closes the backend.
     */
    private void release() {
        Backend toClose = null;
        synchronized (this) {
            inFlight--;
            if (inFlight == 0 && (retired || closed)) {
                toClose = backend;
                backend = null;
            }
        }
        // Closing happens outside the monitor so a slow close does not hold up other analyses. The
        // field is already null, so a concurrent acquire builds a new backend instead of reusing
        // the one being closed.
        if (toClose != null) {
            toClose.close();
        }
    }

    /**
     * Lets the backend die once no analysis is in flight. New analyses are
     * not forbidden: a backend is recreated on the next one.
     */
    public void retire() {
        Backend toClose = null;
        synchronized (this) {
            // retired is never reset. After retire, every analysis that ends with nothing else in
            // flight closes the backend, so each later lone analysis recreates it.
            retired = true;
            if (inFlight == 0) {
                toClose = backend;
                backend = null;
            }
        }
        if (toClose != null) {
            toClose.close();
        }
    }

    @Override
    public void close() {
        Backend toClose = null;
        synchronized (this) {
            // closed is permanent, and analyses already in flight finish normally. A repeated
            // close finds backend null and closes nothing.
            closed = true;
            if (inFlight == 0) {
                toClose = backend;
                backend = null;
            }
        }
        if (toClose != null) {
            toClose.close();
        }
    }

    private static final class EngineBackend implements Backend {
        private final EffnetEngine engine;

        EngineBackend(EffnetEnvironment environment) {
            // A missing ffmpeg makes the factory throw DiggoException, which surfaces from acquire
            // with inFlight unchanged.
            var ffmpeg = environment.ffmpeg()
                    .orElseThrow(() -> new DiggoException("ffmpeg not found"));
            this.engine = new EffnetEngine(environment.modelsDir(),
                    new FfmpegPcmReader(ffmpeg));
        }

        @Override
        public List<String> classes() {
            return engine.classes();
        }

        @Override
        public EffnetResult analyze(java.nio.file.Path audio) throws AudioDecodeException {
            return engine.analyze(audio);
        }

        @Override
        public EffnetResult analyze(java.nio.file.Path audio, AnalysisProgress progress)
                throws AudioDecodeException {
            return engine.analyze(audio, progress);
        }

        @Override
        public void close() {
            engine.close();
        }
    }
}
