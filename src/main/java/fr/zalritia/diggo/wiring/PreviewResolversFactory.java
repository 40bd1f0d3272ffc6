package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.PreviewStreamResolver;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginsSettings;

import java.util.Optional;

/**
 * The stream-preview seam: resolves a media URL to a streamable form for the
 * web player.
 *
 * <p>the {@link fr.zalritia.diggo.lib.externalsource.PreviewStreamResolver} is
 * the provider's {@link ExternalProvider#previewResolver} capability.
 */
public final class PreviewResolversFactory {

    static {
        // Runs the wiring bootstrap before any lookup through this class.
        WiringBootstrap.install();
    }

    private PreviewResolversFactory() {
    }

    /**
     * The preview resolver for {@code providerId}, when its plugin is on;
     * empty otherwise.
     */
    public static Optional<PreviewStreamResolver> find(DiggoSettings settings,
                                                      String providerId) {
        // when the provider declares the player role the role toggle is
        // authoritative, otherwise the master switch.
        boolean on = PluginsSettings.supports(providerId, ExternalCapability.PLAYER)
                ? settings.pluginActive(providerId, ExternalCapability.PLAYER)
                : settings.pluginAnyEnabled(providerId);
        // A disabled plugin yields empty without looking the provider up.
        if (!on) {
            return Optional.empty();
        }
        // The soundcloud runtime is passed whatever the provider id; an unknown id or a provider
        // without a preview resolver gives empty.
        return ExternalProviders.find(providerId)
                .flatMap(p -> p.previewResolver(ProviderRuntimes.soundcloud(settings)));
    }
}
