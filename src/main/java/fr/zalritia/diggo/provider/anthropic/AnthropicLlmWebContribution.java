/*
 * Declares the classpath prefix for this plugin's i18n bundles and its static asset root. It adds
 * no routes and no player backend. The static root is where the catalog entry's logo path points.
 */
package fr.zalritia.diggo.provider.anthropic;

import fr.zalritia.diggo.lib.externalsource.ProviderRoute;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.List;
import java.util.Optional;

/** i18n and static assets for the anthropic settings; no routes of its own. */
public final class AnthropicLlmWebContribution implements ProviderWebContribution {

    @Override public List<ProviderRoute> routes() { return List.of(); }

    @Override public Optional<String> i18nClasspathPrefix() {
        return Optional.of("META-INF/diggo/i18n/anthropic");
    }

    @Override public Optional<String> staticRoot() {
        return Optional.of("static/plugins/anthropic");
    }

    @Override public Optional<String> playerBackendId() { return Optional.empty(); }
}
