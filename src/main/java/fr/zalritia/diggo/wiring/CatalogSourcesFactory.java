/*
 * Builds the catalog sources from the settings. Deezer, Spotify and Bandcamp are checked in that
 * order, and each one whose CATALOG capability is active is looked up among the external
 * providers. Its runtime is built through ProviderRuntimes, and the catalog the provider returns,
 * if any, is kept. Every kept source is then wrapped in a CachingCatalogSource, and all wrappers
 * share one ThirdPartyMetadataCache. The static block calls WiringBootstrap.install() during class
 * initialisation, so it runs before the first fromSettings call.
 */
package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.cache.ThirdPartyMetadataCache;
import fr.zalritia.diggo.lib.catalog.CachingCatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;

/**
 * Façade du catalogue. Filtre les sources de catalogue selon les réglages : Deezer, Spotify
 * puis Bandcamp, chacune si son plugin est actif, toutes derrière le cache de métadonnées.
 */
public final class CatalogSourcesFactory {

    static {
        WiringBootstrap.install();
    }

    private CatalogSourcesFactory() {
    }

    public static List<CatalogSource> fromSettings(DiggoSettings settings) {
        List<CatalogSource> out = new ArrayList<>();
        if (settings.pluginActive("deezer", ExternalCapability.CATALOG)) {
            ExternalProviders.find("deezer")
                    .flatMap(p -> p.catalog(ProviderRuntimes.deezerDownload(settings)))
                    .ifPresent(out::add);
        }
        if (settings.pluginActive("spotify", ExternalCapability.CATALOG)) {
            // This client is created anew on each call and is used only by the Spotify runtime,
            // which also receives an empty peer map.
            HttpClient http = EnrichHttpClients.noRetry();
            ExternalProviders.find("spotify")
                    .flatMap(p -> p.catalog(ProviderRuntimes.spotify(settings, Map.of(), http)))
                    .ifPresent(out::add);
        }
        if (settings.pluginActive("bandcamp", ExternalCapability.CATALOG)) {
            ExternalProviders.find("bandcamp")
                    .flatMap(p -> p.catalog(ProviderRuntimes.bandcamp(settings)))
                    .ifPresent(out::add);
        }
        // Chaque source de catalogue passe par le cache disque des métadonnées tierces
        // (cf. DiggoPaths.thirdPartyMetadataCacheDir).
        ThirdPartyMetadataCache cache = new ThirdPartyMetadataCache(DiggoPaths.thirdPartyMetadataCacheDir());
        // With no active plugin, or no provider returning a catalog, this yields an empty list.
        // Otherwise every source wraps the same cache instance, and toList() returns an
        // unmodifiable list.
        return out.stream()
                .map(source -> (CatalogSource) new CachingCatalogSource(source, cache))
                .toList();
    }
}
