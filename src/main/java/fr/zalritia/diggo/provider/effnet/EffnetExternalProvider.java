package fr.zalritia.diggo.provider.effnet;

import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.genre.GenreResolvers;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin entry-point that publishes an {@link EnrichSource} backed by the EffNet style
 * tagger. The analyzer it returns is cached and shared across every {@link EffnetSource}
 * built for the same models dir.
 */
public final class EffnetExternalProvider implements ExternalProvider {

    /**
     * Used only for failures while releasing an analyzer, which are logged at debug and swallowed.
     */
    private static final Logger log = LoggerFactory.getLogger(EffnetExternalProvider.class);

    /**
     * Single shared analyzer bound to the models dir we mounted it for.
     */
    private static Path cachedDir;
    private static EffnetStyleAnalyzer cached;

    /** Stable provider id. */
    public static final String ID = "effnet";

    /** Runtime extra key overriding the models dir (defaults to {@link EffnetModelsInstaller#defaultDir()}). */
    public static final String EXTRA_MODELS_DIR = "modelsDir";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "EffNet";
    }

    @Override
    public Set<EnrichField> enrichFields() {
        return EnumSet.of(EnrichField.GENRE);
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        // GENRE-only enrichment.
        return EnumSet.of(ExternalCapability.ENRICH);
    }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // Each call builds a new source with a fresh sidecar store, but all of them wrap the same
        // cached analyzer while the models dir is unchanged.
        return styleAnalyzer(runtime).map(a -> new EffnetSource(a, new MirSidecarStore(), GenreResolvers::current));
    }

    @Override
    public Optional<AudioStyleAnalyzer> styleAnalyzer(ProviderRuntime runtime) {
        // Caller may override the dir through the runtime; otherwise the default models
        // dir applies.
        final java.nio.file.Path dir = runtime == null
                ? EffnetModelsInstaller.defaultDir()
                : runtime.extra(EXTRA_MODELS_DIR, java.nio.file.Path.class)
                        .orElse(EffnetModelsInstaller.defaultDir());
        final java.nio.file.Path absolute = dir.toAbsolutePath().normalize();
        // Serialise the check-then-create: a concurrent switch would otherwise create a second
        // analyzer for the same dir and overwrite the cached handle, leaving the first one
        // with nothing left to release it.
        synchronized (EffnetExternalProvider.class) {
            // The path is made absolute and normalised first, so two spellings of the same dir
            // reuse one analyzer instead of retiring and rebuilding it.
            if (cached != null && absolute.equals(cachedDir)) {
                return Optional.of(cached);
            }
            // The previous analyzer is retired before the new one is stored; once the fields are
            // overwritten nothing else references it.
            closeCached();
            cachedDir = absolute;
            // Creation happens inside the lock, so at most one analyzer exists per switch even
            // under concurrent callers.
            cached = new EffnetStyleAnalyzer(new EffnetEnvironment(absolute));
            return Optional.of(cached);
        }
    }

    /** Retires the previous analyzer, logging (rather than propagating) a failure. */
    private static void closeCached() {
        if (cached == null) {
            return;
        }
        // Retire rather than close: a caller may still hold the previous analyzer.
        try {
            cached.retire();
        } catch (RuntimeException e) {
            log.debug("Could not retire the previous EffNet analyzer: {}", e.getMessage());
        }
        // Cleared even when retire threw, so a failing analyzer is never handed out again.
        cached = null;
        cachedDir = null;
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        // No routes of its own: only the i18n bundle and the static root.
        return Optional.of(new EffnetProviderWebContribution());
    }

    /**
     * Drops the cached analyzer. Tests use this between cases that swap the runtime's
     * models dir; production code should never need it.
     */
    static void resetForTests() {
        synchronized (EffnetExternalProvider.class) {
            if (cached != null) {
                try {
                    // Unlike the switch path this closes outright, since tests own every handle
                    // they obtained.
                    cached.close();
                } catch (RuntimeException e) {
                    log.debug("Could not close the EffNet analyzer: {}", e.getMessage());
                }
            }
            cached = null;
            cachedDir = null;
        }
    }
}
