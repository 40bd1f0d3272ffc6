/*
 * Builds enrichment sources in the order of the requested names, taken from the override list or
 * from settings.enabledEnrichSources(). Each name is matched case-insensitively against a fixed
 * set of ids. Most ids go through addEnrichOnly, which asks the provider for a source built on an
 * enrich-only runtime. Deezer, Spotify and effnet first check their plugin and use dedicated
 * runtimes, while SoundCloud has its own skip rule. One no-retry HttpClient is created per call
 * and shared by every source built in that call. Unknown names and providers that yield nothing
 * are dropped without error, and nothing removes duplicates, so a name listed twice gives two
 * sources.
 */
package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;

/**
 * Point unique de construction des sources d'enrichissement, dans l'ordre des noms demandés.
 *
 * <p>Les clients HTTP y sont bâtis sans retry global (cf. {@link EnrichHttpClients}).
 */
public final class EnrichSourcesFactory {

    static {
        // Runs once, when the class is initialised, before either fromSettings overload can
        // execute.
        WiringBootstrap.install();
    }

    private EnrichSourcesFactory() {
    }

    /** Construit la liste selon les réglages courants. */
    public static List<EnrichSource> fromSettings(DiggoSettings settings) {
        return fromSettings(settings, null);
    }

    /**
     * Construit la liste à partir d'une liste de sources explicite ; si elle est nulle ou
     * vide, {@link DiggoSettings#enabledEnrichSources()} est utilisée.
     */
    public static List<EnrichSource> fromSettings(DiggoSettings settings, List<String> sourceOverride) {
        // An empty override falls back to the settings just like null does. For example, passing
        // List.of() gives the configured sources, not an empty result.
        List<String> names = sourceOverride != null && !sourceOverride.isEmpty()
                ? sourceOverride
                : settings.enabledEnrichSources();
        CredentialsSettings creds = settings.getCredentials();
        HttpClient http = EnrichHttpClients.noRetry();
        List<EnrichSource> result = new ArrayList<>();

        for (String name : names) {
            // Lower-casing with Locale.ROOT makes "Deezer" and "DEEZER" both match "deezer"
            // whatever the default locale. A null name would throw a NullPointerException here.
            switch (name.toLowerCase(java.util.Locale.ROOT)) {
                case "local" -> addEnrichOnly(result, "local", settings, http);
                case "theaudiodb" -> addEnrichOnly(result, "theaudiodb", settings, http);
                case "deezer" -> {
                    // Only Deezer and Spotify check pluginEnabled at this point. The ids routed
                    // through addEnrichOnly have no plugin check in this method.
                    if (settings.pluginEnabled("deezer", ExternalCapability.ENRICH)) {
                        ExternalProviders.find("deezer")
                                .flatMap(p -> p.enrich(ProviderRuntimes.deezer(settings, http)))
                                .ifPresent(result::add);
                    }
                }
                case "discogs" -> addEnrichOnly(result, "discogs", settings, http);
                case "musicbrainz" -> addEnrichOnly(result, "musicbrainz", settings, http);
                case "spotify" -> {
                    if (settings.pluginEnabled("spotify", ExternalCapability.ENRICH)) {
                        // The runtime is built before the provider lookup, so it is created even
                        // when no spotify provider is found.
                        ProviderRuntime runtime = ProviderRuntimes.spotify(settings, Map.of(), http);
                        ExternalProviders.find("spotify").flatMap(p -> p.enrich(runtime)).ifPresent(result::add);
                    }
                }
                case "soundcloud" -> {
                    // Ignoré seulement si les identifiants manquent ET que le plugin est
                    // explicitement désactivé.
                    if (!ProviderCredentialBridge.read("soundcloud", creds).hasAll(
                            "clientId", "clientSecret") && Boolean.FALSE.equals(settings.getPlugins()
                            .explicit("soundcloud", ExternalCapability.ENRICH))) {
                        // Here continue moves on to the next name of the for loop. For example, a
                        // missing clientSecret together with an explicit FALSE skips SoundCloud.
                        // Missing credentials with no explicit value (null) still add it.
                        continue;
                    }
                    addEnrichOnly(result, "soundcloud", settings, http);
                }
                case "bandcamp" -> addEnrichOnly(result, "bandcamp", settings, http);
                case "essentia" -> addEnrichOnly(result, "essentia", settings, http);
                case "effnet" -> {
                    // effnet exige que le plugin soit actif, pas seulement activé.
                    if (settings.pluginActive("effnet", ExternalCapability.ENRICH)) {
                        ExternalProviders.find("effnet")
                                .flatMap(p -> p.enrich(ProviderRuntimes.effnet(settings)))
                                .ifPresent(result::add);
                    }
                }
                default -> { /* nom inconnu : ignoré */ }
            }
        }
        // The list is a modifiable ArrayList built fresh on each call, and it is empty when no
        // name produced a source.
        return result;
    }

    /**
     * Adds nothing if the provider id is unknown or the provider offers no enrich source for this
     * runtime.
     */
    private static void addEnrichOnly(List<EnrichSource> result, String id,
                                      DiggoSettings settings, HttpClient http) {
        ExternalProviders.find(id)
                .flatMap(p -> p.enrich(ProviderRuntimes.enrichOnly(id, settings, http)))
                .ifPresent(result::add);
    }
}
