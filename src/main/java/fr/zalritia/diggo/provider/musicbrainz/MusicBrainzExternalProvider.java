package fr.zalritia.diggo.provider.musicbrainz;

import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.enrich.source.MusicBrainzSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * MusicBrainz enrichment provider: only the ENRICH capability, filling artist, album, year and
 * genre from the MusicBrainz recording search. Its one credential is the contact address the
 * service asks clients to send.
 */
public final class MusicBrainzExternalProvider implements ExternalProvider {

    /**
     * Base of the MusicBrainz web service, handed to MusicBrainzSource as is.
     */
    static final String API_BASE_URL = "https://musicbrainz.org/ws/2";
    /** The credential key, shared by the catalog field and the runtime lookup. */
    static final String CONTACT = "contact";

    @Override
    public String id() {
        // Also the key passed to enrichCache, so cached results are kept apart per provider id.
        return "musicbrainz";
    }

    @Override
    public String displayName() {
        return "MusicBrainz";
    }

    @Override
    public Set<EnrichField> enrichFields() {
        return EnumSet.of(EnrichField.TITLE, EnrichField.ARTIST, EnrichField.ALBUM,
                EnrichField.YEAR, EnrichField.GENRE);
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        // ENRICH only, so enrich() is the one hook this provider fills.
        return EnumSet.of(ExternalCapability.ENRICH);
    }

    /**
     * A new source is built on each call, so the contact credential is read afresh every time.
     */
    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // A missing contact is passed as null: the search still runs, with a bare User-Agent.
        return Optional.of(new MusicBrainzSource(
                runtime.httpClient(),
                API_BASE_URL,
                runtime.credentials().get(CONTACT).orElse(null),
                runtime.enrichCache(id())));
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // The contact is an e-mail, not a secret, and can be prefilled from the licence e-mail.
        return Optional.of(new ProviderCatalogInfo(
                "https://musicbrainz.org",
                "/static/icons/catalogs/musicbrainz.svg",
                List.of(new ProviderCredentialField(CONTACT, "settings.cred.musicbrainz",
                        false, true, "email", true, "settings.catalogs.reason.missing_musicbrainz")),
                "settings.catalogs.reason.missing_musicbrainz"));
    }
}
