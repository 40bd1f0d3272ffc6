package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.util.Optional;

/**
 * Assembles an {@link AudioStyleAnalyzer} for a given plugin id from {@link ProviderRuntimes}
 * and the provider registry.
 */
public final class StyleAnalyzers {

    static {
        // Loading this class installs the settings reset hooks first, so any analyzer built here
        // runs with the Spotify token cleanup already registered.
        WiringBootstrap.install();
    }

    private StyleAnalyzers() {
    }

    /**
     * Builds an {@link AudioStyleAnalyzer} for the given plugin id, or {@link Optional#empty()} when the id is
     * not {@code effnet} or no registered provider supplies one through
     * {@link ExternalProvider#styleAnalyzer}.
     */
    public static Optional<AudioStyleAnalyzer> forPlugin(String id, DiggoSettings settings) {
        // Only the effnet plugin has a style analyzer; other ids return empty without consulting
        // the provider registry.
        if (!"effnet".equals(id)) {
            return Optional.empty();
        }
        // Empty when no provider is registered under the id or the provider declines to supply an
        // analyzer for this runtime.
        return ExternalProviders.find(id).flatMap(p -> p.styleAnalyzer(ProviderRuntimes.effnet(settings)));
    }

    /**
     * Reports whether a style analyzer is available for the given plugin id and its status says it is ready.
     */
    public static boolean ready(String id, DiggoSettings settings) {
        // A missing analyzer counts as not ready; this builds a fresh analyzer on each call.
        return forPlugin(id, settings).map(a -> a.status().ready()).orElse(false);
    }
}
