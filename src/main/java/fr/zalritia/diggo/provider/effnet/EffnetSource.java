/*
 * Turns a track that has no genre into at most one enrichment candidate, carrying a single genre
 * derived from the audio's styles. search first drops tracks that already have a genre, have no
 * regular file, or are known to be shorter than ten seconds. It then checks the analyzer's
 * readiness and gets the styles through a StyleAnalysisCache built over the analyzer and the
 * sidecar store. Those styles are mapped to a first genre with the resolver fetched at call time.
 * A runtime failure anywhere in that path ends in an empty list rather than an exception.
 */
package fr.zalritia.diggo.provider.effnet;

import fr.zalritia.diggo.lib.enrich.source.EnrichCandidate;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.genre.StyleGenres;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.AudioStyleStatus;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleAnalysisCache;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Enrich source from EffNet: the track's styles as a genre. */
public final class EffnetSource implements EnrichSource {

    public static final String ID   = "effnet";
    public static final String NAME = "EffNet";
    public static final String ICON = "/static/plugins/effnet/logo.svg";

    /** Material shorter than this is not classified. */
    private static final Duration MIN_LENGTH = Duration.ofSeconds(10);

    private static final Logger log = LoggerFactory.getLogger(EffnetSource.class);

    private final AudioStyleAnalyzer analyzer;
    private final MirSidecarStore sidecars;
    /**
     * resolver.get() is called on every search, not once at construction, so the supplier decides
     * which mapping each search uses.
     */
    private final Supplier<GenreMappingResolver> resolver;

    public EffnetSource(AudioStyleAnalyzer analyzer, MirSidecarStore sidecars,
                        Supplier<GenreMappingResolver> resolver) {
        this.analyzer = Objects.requireNonNull(analyzer, "analyzer");
        this.sidecars = Objects.requireNonNull(sidecars, "sidecars");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override public String name() {
        return NAME;
    }
    @Override public String settingsId() {
        return ID;
    }
    @Override public String iconClass() {
        return ICON;
    }

    @Override
    public List<EnrichCandidate> search(Track track) {
        // A track that already has a genre is not enriched.
        if (track.genre() != null && track.genre().name() != null && !track.genre().name().isBlank()) {
            log.debug("EffNet skipped track {}: genre already set", track.id());
            return List.of();
        }
        Path file = track.filePath();
        // Files.isRegularFile is false for a missing path and for a directory, so analysis is only
        // attempted on an existing file.
        if (file == null || !Files.isRegularFile(file)) {
            return List.of();
        }
        // An unknown length (null) is not rejected and goes on to analysis. A length of 9.5 s
        // gives compareTo < 0 and is skipped, while exactly 10 s gives 0 and passes.
        if (track.length() != null && track.length().compareTo(MIN_LENGTH) < 0) {
            return List.of();
        }
        try {
            AudioStyleStatus status = analyzer.status();
            if (!status.ready()) {
                log.debug("EffNet not ready for track {}: {}", track.id(), status.reasonKey());
                return List.of();
            }
            // A new cache wrapper is built on each search. The outcome carries the styles, whether
            // they came from the cache, and the elapsed milliseconds.
            StyleAnalysisCache.Outcome outcome = new StyleAnalysisCache(analyzer, sidecars)
                    .stylesOf(track.id(), file);
            // The genre is worked out before logging so the info line can show it, printing null
            // when no style maps to a genre.
            Optional<String> genre = StyleGenres.firstGenre(outcome.styles(), resolver.get());
            // Timing only on fresh analyses.
            if (outcome.fromCache()) {
                log.debug("EffNet styles of track {} read from cache", track.id());
            } else {
                DiggoLog.info(log, DiggoLog.Kind.ENRICH,
                        "EffNet analysed {} in {} (genre={})", track.id(),
                        DurationFormat.formatElapsed(outcome.millis()), genre.orElse(null));
            }
            if (genre.isEmpty()) {
                return List.of();
            }
            // Only the source name, track id, title, artist name, length in milliseconds, the
            // one-element genre list and ICON are filled. The remaining positions are null or an
            // empty list.
            return List.of(new EnrichCandidate(
                    NAME,
                    track.id(),
                    track.title(),
                    track.artist() != null ? track.artist().name() : null,
                    null,
                    null,
                    track.length() != null ? track.length().toMillis() : null,
                    List.of(genre.get()),
                    List.of(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    ICON, null, null, null));
        } catch (RuntimeException e) {
            // A failed analysis yields no candidate.
            log.warn("EffNet could not analyse track {}: {}", track.id(), e.getMessage());
            return List.of();
        }
    }
}
