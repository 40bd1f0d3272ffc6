/*
 * Registers TheAudioDB as a provider whose only declared capability is ENRICH, covering five track
 * fields. Each call to enrich builds a TheAudioDbSource from the runtime's credentials, HTTP
 * client and cache. catalogInfo and web describe its catalog entry and web assets. The API key
 * reaches enrich through the credential field declared in catalogInfo, because both use the
 * CREDENTIAL name.
 */
package fr.zalritia.diggo.provider.theaudiodb;

import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.enrich.source.TheAudioDbSource;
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

public final class TheAudioDbExternalProvider implements ExternalProvider {

    /**
     * One key ties the declared credential field to the lookup in enrich, so the two always refer
     * to the same stored value.
     */
    static final String CREDENTIAL = "apiKey";

    @Override
    public String id() {
        return "theaudiodb";
    }

    @Override
    public String displayName() {
        return "TheAudioDB";
    }

    @Override
    public Set<EnrichField> enrichFields() {
        return EnumSet.of(EnrichField.TITLE, EnrichField.ARTIST, EnrichField.ALBUM,
            EnrichField.GENRE, EnrichField.ARTWORK);
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.ENRICH);
    }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // A fresh source is built on every call. A missing API key becomes null rather than an
        // error, so the source is still created when no key is set. The cache is requested under
        // this provider's id.
        return Optional.of(new TheAudioDbSource("https://www.theaudiodb.com/api/v1/json",
            runtime.credentials().get(CREDENTIAL).orElse(null),
            runtime.httpClient(), runtime.enrichCache(id())));
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // The catalog entry declares exactly one credential field, stored under CREDENTIAL and
        // labelled through the settings.cred.theaudiodb message key. The final argument is left
        // null.
        return Optional.of(new ProviderCatalogInfo(
            "https://www.theaudiodb.com",
            "/static/icons/catalogs/theaudiodb.svg",
            List.of(new ProviderCredentialField(CREDENTIAL, "settings.cred.theaudiodb",
                true, false, "password", false)),
            null));
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new TheAudioDbProviderWebContribution());
    }
}
