/*
 * Describes the Spotify provider to the host and builds its services from a ProviderRuntime on
 * demand. The enrich, downloader, catalog and alternatives factories each first check that a
 * client id and secret are stored, and return empty otherwise. They then read the stored
 * credentials into a token provider through tokenProvider and pass it to the Web API clients. The
 * downloader and catalog both get their client from catalogClient, which puts the third-party
 * metadata cache in front of the HTTP client. The downloader also wires in peer Deezer and YouTube
 * searches and downloaders when the runtime offers them. The settings panel and web contribution
 * need no credentials.
 */
package fr.zalritia.diggo.provider.spotify;

import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.cache.ThirdPartyMetadataCache;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.spotify.CachingDeezerCatalogSearch;
import fr.zalritia.diggo.lib.download.spotify.CachingSpotifyCatalogClient;
import fr.zalritia.diggo.lib.download.spotify.DeezerCatalogSearch;
import fr.zalritia.diggo.lib.download.spotify.HttpDeezerCatalogSearch;
import fr.zalritia.diggo.lib.download.spotify.HttpSpotifyCatalogClient;
import fr.zalritia.diggo.lib.download.spotify.SpotifyCatalogClient;
import fr.zalritia.diggo.lib.download.spotify.SpotifyCatalogSource;
import fr.zalritia.diggo.lib.download.spotify.SpotifyDownloader;
import fr.zalritia.diggo.lib.download.spotify.TokenSupplier;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchClient;
import fr.zalritia.diggo.lib.enrich.source.EnrichCache;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.enrich.source.SpotifySource;
import fr.zalritia.diggo.lib.enrich.source.SpotifyTokenProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentials;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * {@link ExternalProvider} for Spotify - enrich, download, catalog and
 * alternatives, each available only once a client id and secret are
 * configured, plus the settings panel and web contribution.
 */
public final class SpotifyExternalProvider implements ExternalProvider {

    /** The Spotify accounts host. */
    private static final String ACCOUNTS_BASE_URL = "https://accounts.spotify.com";

    /** The Spotify Web API host. */
    private static final String API_BASE_URL = "https://api.spotify.com";

    /**
     * Same value as SpotifyAlternativesSource.ID.
     */
    @Override
    public String id() {
        return "spotify";
    }

    @Override
    public String displayName() {
        return "Spotify";
    }

    @Override
    public Optional<String> logo() {
        return Optional.of("fa-brands fa-spotify");
    }

    @Override
    public Set<EnrichField> enrichFields() {
        return EnumSet.of(EnrichField.TITLE, EnrichField.ARTIST, EnrichField.ALBUM,
                EnrichField.YEAR, EnrichField.ARTWORK);
    }

    /**
     * These are listed whether or not credentials exist; the factories below return empty without
     * a client id and secret, so a listed capability may still yield no service.
     */
    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(ExternalCapability.ENRICH, ExternalCapability.DOWNLOAD,
                ExternalCapability.CATALOG, ExternalCapability.PLAYER,
                ExternalCapability.SETTINGS, ExternalCapability.ALTERNATIVES);
    }

    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        if (!hasApiCredentials(runtime)) {
            return Optional.empty();
        }
        // Must come after the hasApiCredentials check, because tokenProvider calls orElseThrow on
        // clientId and clientSecret.
        SpotifyTokenProvider tokens = tokenProvider(runtime);
        // Falls back to a temp directory when the runtime names no cache dir.
        Path cacheDir = runtime.enrichCacheDir();
        if (cacheDir == null) {
            cacheDir = Path.of(System.getProperty("java.io.tmpdir"), "diggo-provider-spotify-enrich-cache");
        }
        EnrichCache cache = new EnrichCache(cacheDir);
        return Optional.of(new SpotifySource(runtime.httpClient(), API_BASE_URL, tokens, cache));
    }

    @Override
    public Optional<Downloader> downloader(ProviderRuntime runtime) {
        if (!hasApiCredentials(runtime)) {
            return Optional.empty();
        }
        SpotifyTokenProvider tokens = tokenProvider(runtime);
        // A new caching catalog client is built on each call, backed by the token provider just
        // obtained.
        SpotifyCatalogClient catalog = catalogClient(runtime, tokens);
        // Peer searches are skipped when the runtime has them disabled.
        DeezerCatalogSearch deezerSearch = runtime.peerSearchEnabled("deezer")
                ? new CachingDeezerCatalogSearch(
                        new HttpDeezerCatalogSearch(runtime.httpClient(), "https://api.deezer.com"),
                        new ThirdPartyMetadataCache(DiggoPaths.thirdPartyMetadataCacheDir()))
                : null;
        // YouTube search is obtained as a peer service, not built here. It can be null even when
        // enabled, if no peer of that type is offered.
        YoutubeSearchClient youtubeSearch = runtime.peerSearchEnabled("youtube")
                ? runtime.peerSearch("youtube", YoutubeSearchClient.class).orElse(null)
                : null;
        // Peer downloaders are looked up whatever the peer-search flags say. Any of the four peer
        // arguments to SpotifyDownloader may be null.
        Downloader deezer = runtime.peerDownloader("deezer").orElse(null);
        Downloader youtube = runtime.peerDownloader("youtube").orElse(null);
        return Optional.of(new SpotifyDownloader(catalog, deezerSearch, youtubeSearch, deezer, youtube));
    }

    @Override
    public Optional<CatalogSource> catalog(ProviderRuntime runtime) {
        if (!hasApiCredentials(runtime)) {
            return Optional.empty();
        }
        SpotifyTokenProvider tokens = tokenProvider(runtime);
        SpotifyCatalogClient catalog = catalogClient(runtime, tokens);
        // Without the runtime hooks, downloads count as never active and never ready.
        BooleanSupplier never = () -> false;
        return Optional.of(new SpotifyCatalogSource(catalog,
                runtime.<BooleanSupplier>extra("downloadActive", BooleanSupplier.class).orElse(never),
                runtime.<BooleanSupplier>extra("downloadPeerReady", BooleanSupplier.class).orElse(never)));
    }

    @Override
    public Optional<AlternativesSource> alternatives(ProviderRuntime runtime) {
        // This factory also requires a non-null HTTP client, since SpotifyAlternativesSource uses
        // it directly for every query.
        if (runtime.httpClient() == null || !hasApiCredentials(runtime)) {
            return Optional.empty();
        }
        SpotifyTokenProvider tokens = tokenProvider(runtime);
        // Method references adapt the token provider: getToken becomes the TokenSupplier, and
        // invalidateToken is the action run after a 401.
        return Optional.of(new SpotifyAlternativesSource(
                runtime.httpClient(), API_BASE_URL, tokens::getToken, tokens::invalidateToken));
    }

    /**
     * Web API catalog client wrapped in the third-party metadata cache.
     */
    private static SpotifyCatalogClient catalogClient(ProviderRuntime runtime, SpotifyTokenProvider tokens) {
        TokenSupplier supplier = tokens::getToken;
        // Caching wraps the Web API client rather than replacing it. The metadata cache lives in
        // the directory from DiggoPaths.thirdPartyMetadataCacheDir.
        return new CachingSpotifyCatalogClient(
                new HttpSpotifyCatalogClient(runtime.httpClient(), API_BASE_URL, supplier),
                new ThirdPartyMetadataCache(DiggoPaths.thirdPartyMetadataCacheDir()));
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new SpotifyProviderSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new SpotifyProviderWebContribution(SpotifyOAuthHandlers.SHARED));
    }

    /**
     * API access needs at least a configured client id and secret.
     */
    private static boolean hasApiCredentials(ProviderRuntime runtime) {
        return runtime.credentials().hasAll("clientId", "clientSecret");
    }

    /**
     * Reads the stored credentials into a shared {@link SpotifyTokenProvider}.
     * A token-expiry value that can't be parsed becomes 0.
     */
    private static SpotifyTokenProvider tokenProvider(ProviderRuntime runtime) {
        ProviderCredentials creds = runtime.credentials();
        // Without a prior hasApiCredentials check, a missing id or secret makes orElseThrow throw
        // NoSuchElementException.
        String clientId = creds.get("clientId").orElseThrow();
        String clientSecret = creds.get("clientSecret").orElseThrow();
        String accessToken = creds.get("accessToken").orElse(null);
        String refreshToken = creds.get("refreshToken").orElse(null);
        // The access and refresh tokens stay null when not stored, and the last two arguments to
        // shared are passed as null.
        long expiresAtEpochMs = parseTokenExpiresAt(creds.get("tokenExpiresAt").orElse(null));
        return SpotifyTokenProvider.shared(
                ACCOUNTS_BASE_URL,
                clientId,
                clientSecret,
                accessToken,
                refreshToken,
                expiresAtEpochMs,
                runtime.httpClient(),
                null,
                null);
    }

    /**
     * The value is trimmed before parsing, so " 42 " gives 42 while 12.5 or abc gives 0L. A
     * negative number is returned unchanged.
     */
    private static long parseTokenExpiresAt(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Two parallel track downloads by default.
     */
    @Override
    public int defaultDownloadParallelism() {
        return 2;
    }
}
