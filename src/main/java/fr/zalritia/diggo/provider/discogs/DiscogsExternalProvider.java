/*
 * Registers Discogs as an external provider whose only declared capability is enrichment. enrich
 * builds a DiscogsSource from the runtime's HTTP client, the fixed API root, the stored user token
 * and a cache keyed by this provider's id. catalogInfo declares that token as the single
 * credential field, and web adds a contribution carrying only i18n resources.
 */
package fr.zalritia.diggo.provider.discogs;

import fr.zalritia.diggo.lib.enrich.source.DiscogsSource;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class DiscogsExternalProvider implements ExternalProvider {

    static final String API_BASE_URL = "https://api.discogs.com";
    /**
     * Key used twice: to read the token from the runtime credentials in enrich and as the name of
     * the declared credential field in catalogInfo; renaming only one of them would leave the
     * stored token unread.
     */
    static final String USER_TOKEN = "userToken";

    @Override
    public String id() {
        // Also keys the enrich cache through runtime.enrichCache(id()), so changing it changes
        // which cache the source gets.
        return "discogs";
    }

    @Override
    public String displayName() {
        return "Discogs";
    }

    @Override
    public Set<EnrichField> enrichFields() {
        // EnumSet.of builds a new set on each call.
        return EnumSet.of(
                EnrichField.ARTIST,
                EnrichField.ALBUM,
                EnrichField.YEAR,
                EnrichField.GENRE,
                EnrichField.LABEL,
                EnrichField.ARTWORK
        );
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.ENRICH);
    }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        return Optional.of(new DiscogsSource(
                runtime.httpClient(),
                API_BASE_URL,
                runtime.credentials().get(USER_TOKEN).orElse(null),
                runtime.enrichCache(id())));
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        return Optional.of(new ProviderCatalogInfo(
                "https://www.discogs.com",
                "/static/icons/catalogs/discogs.png",
                List.of(new ProviderCredentialField(USER_TOKEN, "settings.cred.discogs", true)),
                "settings.catalogs.reason.missing_discogs"));
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new DiscogsProviderWebContribution());
    }
}
