/*
 * Turns an audio file into 400 class activations averaged over its patches with an ONNX backbone.
 * analyze decodes through pcmSource, computes mel frames, cuts them into fixed-size patches and
 * hands them to infer, which runs them in batches and averages the rows, emitting DECODE, MEL and
 * INFER progress along the way. The constructor resolves both file names from the manifest and
 * validates the class list eagerly, while the session is built lazily on first inference and then
 * shared by later calls. session and closed are only written under the instance lock, so any
 * analyze after close fails with IllegalStateException.
 */
package fr.zalritia.diggo.provider.effnet;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.mir.AnalysisProgress;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.provider.effnet.audio.AudioDecodeException;
import fr.zalritia.diggo.provider.effnet.audio.PcmSource;
import fr.zalritia.diggo.provider.effnet.dsp.MusiCnnMel;
import fr.zalritia.diggo.provider.effnet.dsp.Patches;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class EffnetEngine implements AutoCloseable {
    /**
     * Patches per ONNX run; the last batch may be smaller, e.g. 40 patches run as 16, 16 and 8.
     */
    public static final int BATCH_SIZE = 16;
    private static final Logger log = LoggerFactory.getLogger(EffnetEngine.class);
    /**
     * Both tensor names must match those in the backbone graph, or each run fails.
     */
    private static final String INPUT_NAME = "melspectrogram";
    private static final String OUTPUT_NAME = "activations";
    private static final String CLASSES_KEY = "classes";
    private static final JsonMapper JSON = new JsonMapper();
    /**
     * Floats per patch in the flat buffer, equal to 128 × 96, the per-patch shape built in infer;
     * it must agree with how Patches.cut lays out its output.
     */
    private static final int PATCH_LENGTH = 12288;

    private final Path backbone;
    private final String backboneName;
    private final PcmSource pcmSource;
    private final List<String> classes;
    private final MusiCnnMel mel = new MusiCnnMel();

    /**
     * Volatile so session() can return an existing session without taking the lock.
     */
    private volatile OrtSession session;
    private volatile boolean closed;

    public EffnetEngine(Path modelsDir, PcmSource pcmSource) {
        Objects.requireNonNull(modelsDir, "modelsDir");
        this.pcmSource = Objects.requireNonNull(pcmSource, "pcmSource");
        // nameOf reloads the manifest for each role it looks up.
        backboneName = nameOf(EffnetModelManifest.Role.BACKBONE);
        backbone = modelsDir.resolve(backboneName);
        String classesName = nameOf(EffnetModelManifest.Role.CLASSES);
        Path classesFile = modelsDir.resolve(classesName);
        try (InputStream in = Files.newInputStream(classesFile)) {
            classes = parseClasses(in);
        } catch (IOException e) {
            throw new DiggoException("Cannot read EffNet class list " + classesName, e);
        } catch (DiggoException e) {
            // Parse errors are re-wrapped to add the file name, while read errors above come from
            // opening or reading the file.
            throw new DiggoException("Invalid EffNet class list " + classesName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Parses the backbone class list: a JSON object holding a {@code classes}
     * array of exactly 400 strings.
     */
    static List<String> parseClasses(InputStream in) {
        JsonNode root;
        try {
            root = JSON.readTree(in);
        } catch (JacksonException e) {
            throw new DiggoException("invalid JSON", e);
        }
        // A null tree and a missing key end in the same error.
        JsonNode node = root == null ? null : root.get(CLASSES_KEY);
        if (node == null || !node.isArray()) {
            throw new DiggoException("missing '" + CLASSES_KEY + "' array");
        }
        if (node.size() != EffnetResult.CLASS_COUNT) {
            throw new DiggoException("expected 400 classes, found " + node.size());
        }
        List<String> labels = new ArrayList<>(node.size());
        for (JsonNode label : node) {
            // Any non-string element, such as a number or null, rejects the whole list.
            if (!label.isString()) {
                throw new DiggoException("class labels must be strings");
            }
            labels.add(label.asString());
        }
        // An unmodifiable copy, so classes() can hand it out directly.
        return List.copyOf(labels);
    }

    public List<String> classes() {
        return classes;
    }

    public EffnetResult analyze(Path audioFile) throws AudioDecodeException {
        return analyze(audioFile, AnalysisProgress.NONE);
    }

    public EffnetResult analyze(Path audioFile, AnalysisProgress progress) throws AudioDecodeException {
        // Unlocked early check; a close that races past it is caught again under the lock in
        // session().
        if (closed) {
            throw new IllegalStateException("EffnetEngine is closed");
        }
        // String.valueOf turns a path with no file-name component into "null" instead of throwing.
        String name = String.valueOf(audioFile.getFileName());
        DiggoLog.enter(log, "analyze", "file", name);
        long t0 = System.nanoTime();
        // Decode and mel are reported as a single step each (0 of 1, then 1 of 1); only INFER
        // counts patches.
        AnalysisProgress.emit(progress, AnalysisProgress.Phase.DECODE, 0, 1);
        float[] pcm = pcmSource.readMono16k(audioFile);
        AnalysisProgress.emit(progress, AnalysisProgress.Phase.DECODE, 1, 1);
        long decodeMs = elapsedMillis(t0);

        long t1 = System.nanoTime();
        AnalysisProgress.emit(progress, AnalysisProgress.Phase.MEL, 0, 1);
        float[][] frames = mel.frames(pcm);
        int samples = pcm.length;
        // Dropping the only reference lets the PCM be collected before inference; the sample count
        // is kept for the result.
        pcm = null;
        AnalysisProgress.emit(progress, AnalysisProgress.Phase.MEL, 1, 1);
        long melMs = elapsedMillis(t1);

        int count = Patches.count(frames.length);
        if (count == 0) {
            // Too short for a single patch: no prediction.
            log.debug("{}: {} mel frames, shorter than one patch, no prediction", name, frames.length);
            // The empty result still carries the sample count and the decode and mel timings.
            EffnetResult empty = EffnetResult.empty(samples, decodeMs, melMs);
            DiggoLog.exit(log, "analyze", "no prediction (too short)");
            return empty;
        }
        float[] flat = Patches.cut(frames);
        frames = null; // the cut copied everything it needs; release the spectrogram
        long t2 = System.nanoTime();
        float[] mean = infer(flat, count, name, progress);
        long inferMs = elapsedMillis(t2);
        log.debug(
                "EffNet analysis of {}: {} patches, decode {}, mel {}, inference {}",
                name,
                count,
                DurationFormat.formatElapsed(decodeMs),
                DurationFormat.formatElapsed(melMs),
                DurationFormat.formatElapsed(inferMs));
        EffnetResult result = new EffnetResult(mean, count, samples, decodeMs, melMs, inferMs);
        DiggoLog.exit(log, "analyze", count + " patches");
        return result;
    }

    /**
     * Runs the backbone over {@code count} patches, in {@link #BATCH_SIZE}
     * batches, and averages the 400 activations over all patches (in double
     * precision).
     */
    private float[] infer(float[] flat, int count, String name, AnalysisProgress progress) {
        // Fetched once per call, so the model is loaded, or fails to load, before the first batch.
        OrtSession current = session();
        double[] sum = new double[EffnetResult.CLASS_COUNT];
        try {
            OrtEnvironment env = OrtEnvironment.getEnvironment();
            AnalysisProgress.emit(progress, AnalysisProgress.Phase.INFER, 0, count);
            // For 20 patches: from 0 gives n 16 over floats 0 to 196608, then from 16 gives n 4
            // over the next 49152.
            for (int from = 0; from < count; from += BATCH_SIZE) {
                int n = Math.min(BATCH_SIZE, count - from);
                FloatBuffer buffer = FloatBuffer.wrap(
                        flat, from * PATCH_LENGTH, n * PATCH_LENGTH).slice();
                long[] shape = {n, 128L, 96L};
                try (OnnxTensor input = OnnxTensor.createTensor(env, buffer, shape);
                        OrtSession.Result output = current.run(Map.of(INPUT_NAME, input), Set.of(OUTPUT_NAME))) {
                    float[][] acts = (float[][]) output.get(OUTPUT_NAME).orElseThrow().getValue();
                    // Shape checks keep a model that disagrees with the 400-class list from
                    // corrupting the sums.
                    if (acts.length != n) {
                        throw new DiggoException("EffNet returned " + acts.length + " rows for "
                                + n + " patches of " + name);
                    }
                    for (float[] row : acts) {
                        if (row.length != EffnetResult.CLASS_COUNT) {
                            throw new DiggoException("EffNet returned " + row.length
                                    + " activations for " + name + ", expected 400");
                        }
                        for (int c = 0; c < EffnetResult.CLASS_COUNT; c++) {
                            // Summed in double to limit rounding error across many patches.
                            sum[c] += row[c];
                        }
                    }
                }
                // Reports patches done so far, e.g. 16 then 20 of 20.
                AnalysisProgress.emit(progress, AnalysisProgress.Phase.INFER, Math.min(from + n, count), count);
            }
        } catch (OrtException e) {
            // An error in any batch aborts the whole analysis and discards the partial sums.
            throw new DiggoException("EffNet inference failed for " + name, e);
        }
        float[] mean = new float[EffnetResult.CLASS_COUNT];
        for (int c = 0; c < EffnetResult.CLASS_COUNT; c++) {
            // count is at least 1 because analyze returns early on zero patches; e.g. a sum of 8.0
            // over 20 patches gives 0.4.
            mean[c] = (float) (sum[c] / count);
        }
        return mean;
    }

    /** The session is created lazily and once, since building it loads the model. */
    private OrtSession session() {
        OrtSession current = session;
        if (current == null) {
            synchronized (this) {
                // Rechecked under the lock so no session is created after close, which has already
                // run and would never close it.
                if (closed) {
                    throw new IllegalStateException("EffnetEngine is closed");
                }
                current = session;
                if (current == null) {
                    // Built under the lock, so concurrent first callers wait instead of loading
                    // the model twice.
                    current = createSession();
                    session = current;
                }
            }
        }
        return current;
    }

    private OrtSession createSession() {
        long t0 = System.nanoTime();
        try {
            OrtEnvironment env = OrtEnvironment.getEnvironment();
            try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                options.setIntraOpNumThreads(1);
                // Trades speed for a smaller arena and per-run workspace.
                options.setCPUArenaAllocator(false);
                options.setMemoryPatternOptimization(false);
                OrtSession created = env.createSession(backbone.toString(), options);
                log.debug("EffNet session created from {} in {}", backboneName, DurationFormat.formatElapsed(elapsedMillis(t0)));
                return created;
            }
        } catch (OrtException e) {
            throw new DiggoException("Cannot create the EffNet session from " + backboneName, e);
        }
    }

    /** Closes the session and blocks further use; idempotent and thread-safe. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            // Set before the session is closed, so a caller blocked in session() sees it and
            // throws.
            closed = true;
            OrtSession current = session;
            // With the field nulled, session()'s fast path misses and falls through to the closed
            // check.
            session = null;
            if (current != null) {
                try {
                    current.close();
                } catch (OrtException e) {
                    // A close failure is only logged; the engine still counts as closed.
                    log.debug("Cannot close the EffNet session", e);
                }
            }
        }
    }

    /** The installed file name of the given role, straight from the manifest. */
    private static String nameOf(EffnetModelManifest.Role role) {
        // The first entry with a matching role wins.
        for (EffnetModelManifest.Entry entry : EffnetModelManifest.load()) {
            if (entry.role() == role) {
                return entry.name();
            }
        }
        // Thrown from the constructor, so an engine is never built without both files named.
        throw new IllegalStateException("No model of role " + role + " in the manifest");
    }

    private static long elapsedMillis(long startNanos) {
        // nanoTime is monotonic, so wall-clock changes do not affect timings; the result is
        // truncated to whole milliseconds.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }
}
