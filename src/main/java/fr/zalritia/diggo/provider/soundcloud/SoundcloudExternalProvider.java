/*
 * Assembles the SoundCloud plugin for the host: each capability method builds its backend from a
 * ProviderRuntime. Enrichment depends on credentials: with both client id and secret it uses the
 * OAuth API source and a token provider, and otherwise a NewPipe-based web source. Both paths read
 * through the runtime's enrich cache for this provider's id. Preview resolution and alternatives
 * search use static NewPipe clients in nested holder classes, so each is created on first use. The
 * NewPipe-based backends and the downloader reuse one static logging HTTP client, while the OAuth
 * path uses the runtime's client.
 */
package fr.zalritia.diggo.provider.soundcloud;

import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.soundcloud.NewPipeSoundcloudStreamClient;
import fr.zalritia.diggo.lib.download.soundcloud.SoundcloudDownloader;
import fr.zalritia.diggo.lib.download.soundcloud.SoundcloudUrlSupport;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.enrich.source.NewPipeSoundcloudSearchClient;
import fr.zalritia.diggo.lib.enrich.source.SoundCloudSource;
import fr.zalritia.diggo.lib.enrich.source.SoundCloudTokenProvider;
import fr.zalritia.diggo.lib.enrich.source.SoundcloudWebSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.PreviewStreamResolver;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * SoundCloud as an external source plugin: one {@link ExternalProvider} bundling enrich
 * ({@code SoundCloudSource} with OAuth credentials, {@code SoundcloudWebSource} otherwise), player preview,
 * download, settings contribution, and a token-free {@link ExternalCapability#ALTERNATIVES} source.
 */
public final class SoundcloudExternalProvider implements ExternalProvider {

    /** Credential field keys. */
    static final String CLIENT_ID = "clientId";

    static final String CLIENT_SECRET = "clientSecret";

    /** One shared HTTP client for every SoundCloud backend. */
    private static final HttpClient SHARED_HTTP = LoggingHttpClient.wrap(
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build());

    @Override
    public String id() {
        return "soundcloud";
    }

    @Override
    public String displayName() {
        return "SoundCloud";
    }

    @Override
    public Optional<PreviewStreamResolver> previewResolver(fr.zalritia.diggo.lib.externalsource.ProviderRuntime runtime) {
        // Needs no credentials: previews resolve through the shared NewPipe stream client.
        return Optional.of(SoundcloudExternalProvider::resolvePreview);
    }

    /**
     * Lazily created stream client shared by preview resolution.
     */
    private static final class StreamClientHolder {

        /**
         * The JVM initializes the nested class only on first access to CLIENT, so the client is
         * created lazily, and class-initialization rules make that creation happen once even under
         * concurrent access.
         */
        static final NewPipeSoundcloudStreamClient CLIENT = new NewPipeSoundcloudStreamClient(SHARED_HTTP);
    }

    /**
     * Classifies the given URL, canonicalizes it, expands a short link, and resolves the preview stream;
     * anything that does not end up as a single track resolves to empty.
     */
    private static Optional<String> resolvePreview(String id) throws IOException {
        // The raw input is classified first, so NONE and SET kinds are rejected before any network
        // call.
        SoundcloudUrlSupport.Kind kind = SoundcloudUrlSupport.classify(id);
        if (kind == SoundcloudUrlSupport.Kind.NONE || kind == SoundcloudUrlSupport.Kind.SET) {
            return Optional.empty();
        }
        try {
            String url = SoundcloudUrlSupport.canonicalize(id);
            // Only short links need a network round trip to expand, and they are canonicalized
            // before being expanded.
            if (kind == SoundcloudUrlSupport.Kind.SHORT) {
                url = StreamClientHolder.CLIENT.resolveShortLink(url);
            }
            // The URL is classified again after expansion because a short link may lead to
            // something other than a track; only TRACK proceeds to stream lookup.
            if (SoundcloudUrlSupport.classify(url) != SoundcloudUrlSupport.Kind.TRACK) {
                return Optional.empty();
            }
            return StreamClientHolder.CLIENT.previewStreamUrl(url);
        } catch (DownloadException e) {
            // DownloadException is wrapped in IOException, keeping the message and cause, because
            // resolvePreview declares only IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Lazily created search client shared by alternatives searches.
     */
    private static final class SearchClientHolder {

        /**
         * Kept separate from the stream holder, so each client is built only when its own feature
         * is first used.
         */
        static final NewPipeSoundcloudSearchClient CLIENT = new NewPipeSoundcloudSearchClient(SHARED_HTTP);
    }

    @Override
    public Optional<String> logo() {
        return Optional.of("fa-brands fa-soundcloud");
    }

    @Override
    public Set<EnrichField> enrichFields() {
        return EnumSet.of(
            EnrichField.TITLE,
            EnrichField.ARTIST,
            EnrichField.ALBUM,
            EnrichField.YEAR,
            EnrichField.GENRE,
            EnrichField.LABEL,
            EnrichField.ARTWORK);
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(
            ExternalCapability.ENRICH,
            ExternalCapability.DOWNLOAD,
            ExternalCapability.PLAYER,
            ExternalCapability.ALTERNATIVES,
            ExternalCapability.SETTINGS);
    }

    @Override
    public Optional<AlternativesSource> alternatives(ProviderRuntime runtime) {
        // Credentials are not consulted here. The lambda adapts the lazily created search client
        // to SoundcloudSearchClient, so every alternatives source built by this method shares that
        // one client.
        return Optional.of(new SoundcloudAlternativesSource(
            (q, max) -> SoundcloudExternalProvider.SearchClientHolder.CLIENT.searchTracks(q, max)));
    }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // Both fields must be present to use the API source. The orElseThrow calls below rely on
        // this check having confirmed both values.
        if (runtime.credentials().hasAll(CLIENT_ID, CLIENT_SECRET)) {
            // The API path uses the runtime's HTTP client and token provider, not SHARED_HTTP.
            return Optional.of(new SoundCloudSource(
                runtime.httpClient(),
                "https://api.soundcloud.com",
                new SoundCloudTokenProvider(
                    "https://secure.soundcloud.com",
                    runtime.credentials().get(CLIENT_ID).orElseThrow(),
                    runtime.credentials().get(CLIENT_SECRET).orElseThrow(),
                    runtime.httpClient()),
                runtime.enrichCache(id())));
        }
        // No OAuth credentials: read metadata through NewPipe instead of the Web API.
        return Optional.of(new SoundcloudWebSource(
            new NewPipeSoundcloudSearchClient(SoundcloudExternalProvider.SHARED_HTTP),
            runtime.enrichCache(id())));
    }

    @Override
    public Optional<Downloader> downloader(ProviderRuntime runtime) {
        // Each call creates a fresh stream client while reusing the shared HTTP client, so
        // downloaders from separate calls share one connection layer.
        return Optional.of(
            new SoundcloudDownloader(
                new NewPipeSoundcloudStreamClient(SoundcloudExternalProvider.SHARED_HTTP),
                SoundcloudExternalProvider.SHARED_HTTP));
    }

    @Override
    public int defaultDownloadParallelism() {
        return 3;
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        return Optional.of(new ProviderCatalogInfo(
            "https://soundcloud.com",
            "fa-brands fa-soundcloud",
            List.of(
                new ProviderCredentialField(
                    CLIENT_ID, "settings.cred.soundcloud_id", true, true, "password", false, "settings.catalogs.reason.missing_soundcloud_id"),
                new ProviderCredentialField(
                    CLIENT_SECRET, "settings.cred.soundcloud_secret", true, true, "password", false, "settings.catalogs.reason.missing_soundcloud_secret")),
            "settings.catalogs.reason.missing_soundcloud",
            true));
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new SoundcloudProviderSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new SoundcloudProviderWebContribution());
    }
}
