package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.http.EnrichHttpClients;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentials;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the per-provider {@link ProviderRuntime} from the wiring config
 * snapshot. a single place maps settings/credentials/plugin flags to the
 * neutral runtime.
 */
public final class ProviderRuntimes {

    /** the spotify peer-ready supplier key. */
    public static final String DOWNLOAD_PEER_READY = "downloadPeerReady";

    /** the download gate supplier key. */
    public static final String DOWNLOAD_ACTIVE = "downloadActive";

    private ProviderRuntimes() {
    }

    /** live download gate of the provider's plugin. */
    private static java.util.function.BooleanSupplier downloadActive(
            String providerId, DiggoSettings settings) {
        // Evaluated on every call, so a plugin toggle takes effect without rebuilding the runtime.
        return () -> settings.pluginActive(
                providerId, fr.zalritia.diggo.lib.externalsource.ExternalCapability.DOWNLOAD);
    }

    /**
     * The spotify peer-ready rule, read live: ready while a peer provider
     * (deezer/youtube) may download.
     */
    private static java.util.function.BooleanSupplier spotifyPeerReady(DiggoSettings settings) {
        // Read live: spotify counts as peer-ready while deezer or youtube downloads are active.
        return () -> settings.pluginActive("deezer",
                        fr.zalritia.diggo.lib.externalsource.ExternalCapability.DOWNLOAD)
                || settings.pluginActive("youtube",
                        fr.zalritia.diggo.lib.externalsource.ExternalCapability.DOWNLOAD);
    }

    /**
     * Blank or null fields are omitted from the bag, so consumers see them as absent.
     */
    public static ProviderCredentials spotifyCredentials(CredentialsSettings credentials) {
        Map<String, String> values = new LinkedHashMap<>();
        put(values, "clientId", credentials.getSpotifyClientId());
        put(values, "clientSecret", credentials.getSpotifyClientSecret());
        put(values, "accessToken", credentials.getSpotifyAccessToken());
        put(values, "refreshToken", credentials.getSpotifyRefreshToken());
        put(values, "tokenExpiresAt", credentials.getSpotifyTokenExpiresAt());
        return ProviderCredentials.of(values);
    }

    public static ProviderCredentials deezerCredentials(CredentialsSettings credentials) {
        return deezerCredentials(credentials, false);
    }

    public static ProviderCredentials deezerCredentials(CredentialsSettings credentials, boolean verified) {
        Map<String, String> values = new LinkedHashMap<>();
        put(values, "cookieArl", credentials.getDeezerCookieArl());
        // The verified flag is always present, as "true" or "false", unlike the cookie.
        values.put("verified", Boolean.toString(verified));
        return ProviderCredentials.of(values);
    }

    // ===== bundle builders: one uniform shape per role ======================

    /** enrichment runtime: credentials + download gate + filename patterns. */
    public static ProviderRuntime enrichOnly(String providerId, DiggoSettings settings,
                                             org.apache.hc.client5.http.classic.HttpClient http) {
        return enrichOnly(providerId, settings, http, false);
    }

    /**
     * Enrichment runtime. {@code ownedOnly} disables the preview download.
     */
    private static ProviderRuntime enrichOnly(String providerId, DiggoSettings settings,
                                              org.apache.hc.client5.http.classic.HttpClient http,
                                              boolean ownedOnly) {
        // The credentials are a snapshot taken when the runtime is built; the extras are read live
        // through suppliers.
        return ProviderRuntime.of(http,
                ProviderCredentialBridge.read(providerId, settings.getCredentials()),
                java.util.Map.of(),
                settings.getEnrich().effectiveCacheDir(), java.util.Set.of(),
                java.util.Map.of(),
                enrichOnlyExtras(providerId, settings, ownedOnly));
    }

    private static Map<String, Object> enrichOnlyExtras(String providerId, DiggoSettings settings,
                                                        boolean ownedOnly) {
        // supplier-backed so a settings change is read without rebuilding
        java.util.function.BooleanSupplier splitTitleName = () ->
                settings.getBandcamp().isSplitArtistTitle();
        java.util.function.BooleanSupplier removeComment = () ->
                settings.getBandcamp().isRemoveComment();
        java.util.function.Supplier<String> purchaseFormat = () ->
                settings.getBandcamp().getPurchaseFormat();
        // owned-only runtimes never allow the preview download; otherwise the
        // entitlement decides
        java.util.function.BooleanSupplier previewAllowed = ownedOnly
                ? () -> false
                : PluginEntitlements::bandcampPreviewAllowed;
        // Map.of rejects null values, so effectiveLocalPatterns() must not return null here.
        return java.util.Map.of(DOWNLOAD_ACTIVE, downloadActive(providerId, settings),
                "filenamePatterns", settings.getEnrich().effectiveLocalPatterns(),
                "splitArtistTitle", splitTitleName,
                "removeComment", removeComment,
                "purchaseFormat", purchaseFormat,
                "previewAllowed", previewAllowed);
    }

    /** audio analysis runtime: no client, no credentials, the models directory. */
    public static ProviderRuntime effnet(DiggoSettings settings) {
        // No HTTP client: this runtime is for local analysis only.
        return ProviderRuntime.of(null, ProviderCredentials.of(java.util.Map.of()),
                java.util.Map.of(), settings.getEnrich().effectiveCacheDir(),
                java.util.Set.of(), java.util.Map.of(),
                java.util.Map.of("modelsDir", settings.effnetModelsDir()));
    }

    /** enrich shop runtime: credentials + patterns + download gate. */
    public static ProviderRuntime shop(String providerId, DiggoSettings settings) {
        return shop(providerId, settings, EnrichHttpClients.noRetry());
    }

    /** enrich shop runtime with an injectable client. */
    public static ProviderRuntime shop(String providerId, DiggoSettings settings,
                                       org.apache.hc.client5.http.classic.HttpClient http) {
        // itunes is credentialless; its storefront country is read live from
        // the plugin settings
        if ("itunes".equals(providerId)) {
            // The supplier reads the country live, so changing it needs no rebuild.
            java.util.function.Supplier<String> country = () ->
                    settings.getPlugins().itunesCountry();
            return ProviderRuntime.of(http, ProviderCredentials.of(java.util.Map.of()),
                    java.util.Map.of(),
                    settings.getEnrich().effectiveCacheDir(), java.util.Set.of(), java.util.Map.of(),
                    java.util.Map.of("country", country));
        }
        return enrichOnly(providerId, settings, http);
    }

    /** enrich shop runtime for bandcamp, preview download allowed by entitlement. */
    public static ProviderRuntime bandcamp(DiggoSettings settings) {
        return bandcamp(settings, false);
    }

    /**
     * Bandcamp enrich runtime. {@code ownedOnly} disables the preview download.
     */
    public static ProviderRuntime bandcamp(DiggoSettings settings, boolean ownedOnly) {
        return enrichOnly("bandcamp", settings, EnrichHttpClients.noRetry(), ownedOnly);
    }

    /** enrich source runtime for spotify (api + peers, gates). */
    public static ProviderRuntime spotify(DiggoSettings settings,
                                          java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> peers) {
        return spotify(settings, peers, java.util.Set.of(), java.util.Map.of(),
                EnrichHttpClients.noRetry());
    }

    /** enrich source runtime for spotify: also carries the peer-search set. */
    public static ProviderRuntime spotify(DiggoSettings settings,
                                          java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> peers,
                                          java.util.Set<String> peerSearchEnabled) {
        return spotify(settings, peers, peerSearchEnabled, java.util.Map.of(),
                EnrichHttpClients.noRetry());
    }

    /** enrich source runtime for spotify: also carries peer search clients. */
    public static ProviderRuntime spotify(DiggoSettings settings,
                                          java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> peers,
                                          java.util.Set<String> peerSearchEnabled,
                                          java.util.Map<String, Object> peerSearchClients) {
        return spotify(settings, peers, peerSearchEnabled, peerSearchClients,
                EnrichHttpClients.noRetry());
    }

    public static ProviderRuntime spotify(DiggoSettings settings,
                                          java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> peers,
                                          org.apache.hc.client5.http.classic.HttpClient http) {
        return spotify(settings, peers, java.util.Set.of(), java.util.Map.of(), http);
    }

    /** spotify runtime with an injectable HTTP client AND the peer-search set. */
    public static ProviderRuntime spotify(DiggoSettings settings,
                                          java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> peers,
                                          java.util.Set<String> peerSearchEnabled,
                                          org.apache.hc.client5.http.classic.HttpClient http) {
        return spotify(settings, peers, peerSearchEnabled, java.util.Map.of(), http);
    }

    /** spotify runtime with an injectable HTTP client, peer-search set and
     *  peer search clients. */
    public static ProviderRuntime spotify(DiggoSettings settings,
                                          java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> peers,
                                          java.util.Set<String> peerSearchEnabled,
                                          java.util.Map<String, Object> peerSearchClients,
                                          org.apache.hc.client5.http.classic.HttpClient http) {
        // Called for its side effect only: sets up the shared token provider with persistence
        // callbacks before the runtime is built; the return value is unused.
        SpotifyUserTokenPersistence.sharedTokenProvider(settings.getCredentials(), http);
        // a null map/set from a caller means "none"
        java.util.Map<String, fr.zalritia.diggo.lib.download.Downloader> safePeers =
                peers != null ? peers : java.util.Map.of();
        java.util.Set<String> safeSearch =
                peerSearchEnabled != null ? peerSearchEnabled : java.util.Set.of();
        java.util.Map<String, Object> safeSearches =
                peerSearchClients != null ? peerSearchClients : java.util.Map.of();
        return ProviderRuntime.of(http,
                spotifyCredentials(settings.getCredentials()),
                safePeers,
                settings.getEnrich().effectiveCacheDir(), safeSearch, safeSearches,
                java.util.Map.of(DOWNLOAD_ACTIVE, downloadActive("spotify", settings),
                        DOWNLOAD_PEER_READY, spotifyPeerReady(settings)));
    }

    /** enrich source runtime for deezer (arl cookie). */
    public static ProviderRuntime deezer(DiggoSettings settings) {
        return deezer(settings, EnrichHttpClients.noRetry());
    }

    public static ProviderRuntime deezer(DiggoSettings settings,
                                         org.apache.hc.client5.http.classic.HttpClient http) {
        return ProviderRuntime.of(http,
                deezerCredentials(settings.getCredentials(), settings.pluginVerified("deezer")),
                java.util.Map.of(),
                settings.getEnrich().effectiveCacheDir(), java.util.Set.of(),
                java.util.Map.of(),
                java.util.Map.of(DOWNLOAD_ACTIVE, downloadActive("deezer", settings)));
    }

    /** the alternatives-search runtime for a shop/api provider. */
    public static ProviderRuntime alternatives(String providerId, DiggoSettings settings,
                                               org.apache.hc.client5.http.classic.HttpClient http) {
        if ("deezer".equals(providerId)) {
            return deezer(settings, http);
        }
        if ("spotify".equals(providerId)) {
            // The alternatives search for spotify gets no download peers.
            return spotify(settings, java.util.Map.of(), http);
        }
        return enrichOnly(providerId, settings, http);
    }

    /** the deezer download leg: same client {@link DownloadersFactory} uses. */
    public static ProviderRuntime deezerDownload(DiggoSettings settings) {
        // Uses the same cookie-aware client as the downloader, so the deezer session cookies are
        // shared.
        return deezer(settings, DownloadersFactory.cookieAwareClient());
    }

    /**
     * the youtube runtime: key-less ({@link ProviderCredentials#empty}), the
     * shared no-retry client and no peers.
     */
    public static ProviderRuntime youtube(DiggoSettings settings) {
        return ProviderRuntime.of(EnrichHttpClients.noRetry(),
                ProviderCredentials.empty(), java.util.Map.of(),
                settings.getEnrich().effectiveCacheDir(), java.util.Set.of());
    }

    /** the soundcloud runtime: key-less, the shared no-retry client and no peers. */
    public static ProviderRuntime soundcloud(DiggoSettings settings) {
        return ProviderRuntime.of(EnrichHttpClients.noRetry(),
                ProviderCredentials.empty(), java.util.Map.of(),
                settings.getEnrich().effectiveCacheDir(), java.util.Set.of());
    }

    /** the url runtime: key-less, the shared no-retry client and no peers. */
    public static ProviderRuntime url(DiggoSettings settings) {
        return ProviderRuntime.of(EnrichHttpClients.noRetry(),
                ProviderCredentials.empty(), java.util.Map.of(),
                settings.getEnrich().effectiveCacheDir(), java.util.Set.of());
    }

    /** chat runtime: credentials + the provider's non-blank plugin options. */
    public static ProviderRuntime llm(String providerId, DiggoSettings settings) {
        // Blank option values are left out, so a provider falls back to its own default instead of
        // receiving "".
        java.util.Map<String, Object> extras = new java.util.LinkedHashMap<>();
        for (var option : settings.getPlugins().options(providerId).entrySet()) {
            if (!option.getValue().isBlank()) {
                extras.put(option.getKey(), option.getValue());
            }
        }
        // No HTTP client or cache dir: the LLM provider is expected to bring its own transport.
        return ProviderRuntime.of(null,
                ProviderCredentialBridge.read(providerId, settings.getCredentials()),
                java.util.Map.of(),
                null, java.util.Set.of(), java.util.Map.of(), extras);
    }

    private static void put(Map<String, String> target, String key, String value) {
        // Drops null and blank values, so absent and empty mean the same thing downstream.
        if (value != null && !value.isBlank()) {
            target.put(key, value);
        }
    }
}
