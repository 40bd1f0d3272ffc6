package fr.zalritia.diggo.lib.mir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-through cache of style analyses in the per-backend styles sidecars
 * ({@code cache/mir/{trackId}.{backendId}.json}).
 */
public final class StyleAnalysisCache {

    private static final Logger log = LoggerFactory.getLogger(StyleAnalysisCache.class);

    private final AudioStyleAnalyzer analyzer;
    private final MirSidecarStore store;

    /**
     * @param styles   the suggestions — as returned by the analyzer on the fresh path, as
     *                 stored (capped to {@link StyleSidecar#MAX_STYLES}) on the cache path
     * @param fromCache true when an up-to-date sidecar was reused and the analyzer did not run
     * @param millis   the analyzer wall time for a fresh analysis, 0 on the cache path
     */
    public record Outcome(List<StyleSuggestion> styles, boolean fromCache, long millis) {}

    public StyleAnalysisCache(AudioStyleAnalyzer analyzer, MirSidecarStore store) {
        this.analyzer = Objects.requireNonNull(analyzer, "analyzer");
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * The cached styles of the analyzer model, or empty when the track has none or a
     * corrupt/foreign one — the read never runs the analyzer.
     */
    public Optional<List<StyleSuggestion>> cached(String trackId) {
        try {
            // A sidecar written by another model hash reads as empty here, so a model change
            // forces re-analysis without deleting old files.
            return store.readStyles(trackId, analyzer.id(), analyzer.modelSha256())
                    .map(StyleSidecar::styles);
        } catch (RuntimeException e) {
            // defensive: a cache read must never break the caller
            log.debug("Ignoring styles cache of track {}: {}", trackId, e.toString());
            return Optional.empty();
        }
    }

    public Outcome stylesOf(String trackId, Path audio) {
        return stylesOf(trackId, audio, AnalysisProgress.NONE);
    }

    /** Cache hit returns immediately and leaves the progress callback untouched. */
    public Outcome stylesOf(String trackId, Path audio, AnalysisProgress progress) {
        // A cache hit skips the analyzer and leaves the audio path unchecked; it may be null or
        // missing on that path.
        Optional<List<StyleSuggestion>> cached = cached(trackId);
        if (cached.isPresent()) {
            log.debug("Styles of track {} read from cache", trackId);
            return new Outcome(cached.get(), true, 0L);
        }
        long t0 = System.nanoTime();
        List<StyleSuggestion> styles = analyzer.analyze(audio,
                progress == null ? AnalysisProgress.NONE : progress);
        // For example, a 2,499,999,999 ns run gives 2499 ms, because the division truncates.
        long millis = (System.nanoTime() - t0) / 1_000_000L;
        try {
            store.writeStyles(trackId, analyzer.id(),
                    StyleSidecar.of(analyzer.modelSha256(), Instant.now(), styles));
        } catch (RuntimeException e) {
            // best-effort: failing to persist must not fail the caller — the result is still returned
            log.warn("Could not save the {} styles of track {}: {}", analyzer.id(), trackId, e.getMessage());
        }
        // The returned list is the analyzer's uncapped result, while only the first MAX_STYLES
        // entries reach the sidecar.
        return new Outcome(styles, false, millis);
    }
}
