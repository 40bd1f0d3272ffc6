package fr.zalritia.diggo.provider.effnet;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Per-track EffNet output: activation vector plus analysis telemetry.
 *
 * @param activations activation per style class; an empty array signals "untagged"
 * @param patches     number of patches that fed the activations; {@code 0} ⇒ untagged
 * @param samples     total sample count handed to the analyzer
 * @param decodeMs    wall-clock spent decoding the input
 * @param melMs       wall-clock spent computing the mel-spectrograms
 * @param inferMs     wall-clock spent in inference
 */
public record EffnetResult(float[] activations, int patches, int samples,
                           long decodeMs, long melMs, long inferMs) {

    /** Number of style classes; upper bound for {@link #top(int)}. */
    public static final int CLASS_COUNT = 400;

    public EffnetResult {
        // Activations must never be null; emptiness is signalled by an empty array and patches of
        // zero.
        Objects.requireNonNull(activations, "activations");
    }

    /** Untagged sentinel: no patch could be inferred. */
    public static EffnetResult empty(int samples, long decodeMs, long melMs) {
        return new EffnetResult(new float[0], 0, samples, decodeMs, melMs, 0L);
    }

    public boolean isEmpty() {
        // Emptiness is decided by patches, not by the array length.
        return patches == 0;
    }

    /** Top-N activations sorted descending. Stable tie-break on class index ascending. */
    public List<Scored> top(int n) {
        if (isEmpty()) {
            return List.of();
        }
        // Negative n gives an empty list and values above 400 are capped; e.g. top(1000) returns
        // at most 400.
        int limit = Math.clamp(n, 0, CLASS_COUNT);
        return IntStream.range(0, activations.length)
                .mapToObj(i -> new Scored(i, activations[i]))
                .sorted(Comparator.comparingDouble((Scored s) -> s.score()).reversed()
                        .thenComparingInt(Scored::index))
                .limit(limit)
                .toList();
    }

    /** A class index with its score. */
    public record Scored(int index, float score) {
    }
}
