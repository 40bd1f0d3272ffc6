package fr.zalritia.diggo.lib.externalsource;

import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.enrich.source.EnrichCache;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.hc.client5.http.classic.HttpClient;

/** Shared context passed to every {@link ExternalProvider} factory call. */
public final class ProviderRuntime {
    /**
     * This may be null; it is stored without a check.
     */
    private final HttpClient httpClient;
    private final ProviderCredentials credentials;
    private final Map<String, Downloader> peerDownloaders;
    private final Path enrichCacheDir;
    // Per-peer search opt-in flags + handles. The runtime hands the flag and
    // the typed client back without naming any plugin type — the caller
    // decides whether to actually invoke the peer.
    private final Set<String> peerSearchEnabled;
    private final Map<String, Object> peerSearchClients;
    // Opaque carrier for host-injected extras a plugin obtains via
    // extra(String, Class). Core hands values in without knowing the
    // consumer keys. Empty by default.
    private final Map<String, Object> extras;

    private ProviderRuntime(HttpClient httpClient, ProviderCredentials credentials,
                            Map<String, Downloader> peerDownloaders, Path enrichCacheDir,
                            Set<String> peerSearchEnabled, Map<String, Object> peerSearchClients,
                            Map<String, Object> extras) {
        this.httpClient = httpClient;
        this.credentials = Objects.requireNonNull(credentials, "credentials");
        // The maps are copied, so the runtime is immutable. Map.copyOf and Set.copyOf throw on
        // null keys or values, so null entries in the caller's maps fail construction.
        this.peerDownloaders = Map.copyOf(peerDownloaders != null ? peerDownloaders : Map.of());
        this.enrichCacheDir = enrichCacheDir;
        this.peerSearchEnabled = Set.copyOf(peerSearchEnabled != null ? peerSearchEnabled : Set.of());
        this.peerSearchClients = Map.copyOf(peerSearchClients != null ? peerSearchClients : Map.of());
        this.extras = Map.copyOf(extras != null ? extras : Map.of());
    }

    public static ProviderRuntime of(HttpClient httpClient, ProviderCredentials credentials, Map<String, Downloader> peerDownloaders) {
        // There is no cache directory and no peer search, so enrichCache uses the temp directory
        // and peerSearch always returns empty.
        return of(httpClient, credentials, peerDownloaders, null, Set.of(), Map.of());
    }

    /** Variant carrying the user's enrich cache location. Without it,
     *  {@link #enrichCache} falls back to a temp directory. */
    public static ProviderRuntime of(HttpClient httpClient, ProviderCredentials credentials,
                                     Map<String, Downloader> peerDownloaders, Path enrichCacheDir) {
        return of(httpClient, credentials, peerDownloaders, enrichCacheDir, Set.of(), Map.of());
    }

    /** Variant without typed peer-search clients; typed peer lookups via
     *  {@link #peerSearch} then return empty. */
    public static ProviderRuntime of(HttpClient httpClient, ProviderCredentials credentials,
                                     Map<String, Downloader> peerDownloaders, Path enrichCacheDir,
                                     Set<String> peerSearchEnabled) {
        return of(httpClient, credentials, peerDownloaders, enrichCacheDir, peerSearchEnabled, Map.of());
    }

    /** Factory including the typed {@code peerSearchClients} map, without extras. */
    public static ProviderRuntime of(HttpClient httpClient, ProviderCredentials credentials,
                                     Map<String, Downloader> peerDownloaders, Path enrichCacheDir,
                                     Set<String> peerSearchEnabled, Map<String, Object> peerSearchClients) {
        return of(httpClient, credentials, peerDownloaders, enrichCacheDir, peerSearchEnabled, peerSearchClients, Map.of());
    }

    /** Full factory including the opaque host-injected {@code extras} carrier,
     *  whose values a plugin obtains via {@link #extra}. */
    public static ProviderRuntime of(HttpClient httpClient, ProviderCredentials credentials,
                                     Map<String, Downloader> peerDownloaders, Path enrichCacheDir,
                                     Set<String> peerSearchEnabled, Map<String, Object> peerSearchClients,
                                     Map<String, Object> extras) {
        return new ProviderRuntime(httpClient, credentials, peerDownloaders, enrichCacheDir, peerSearchEnabled, peerSearchClients, extras);
    }

    public HttpClient httpClient() { return httpClient; }
    public ProviderCredentials credentials() { return credentials; }

    /** Lookup a peer downloader by its {@code settingsId}. Returns
     *  {@link Optional#empty()} when the provider doesn't host that peer. */
    public Optional<Downloader> peerDownloader(String settingsId) {
        // settingsId must not be null, because Map.copyOf maps throw on a null lookup.
        return Optional.ofNullable(peerDownloaders.get(settingsId));
    }

    /** Enrichment cache directory the host supplied for this runtime. May be
     *  {@code null}. */
    public Path enrichCacheDir() {
        return enrichCacheDir;
    }

    /** Build an {@link EnrichCache} for {@code providerId}, preferring the
     *  directory the host supplied. Falls back to
     *  {@code <java.io.tmpdir>/diggo-provider-<id>-enrich-cache} when it is
     *  absent. */
    public EnrichCache enrichCache(String providerId) {
        // The fallback path includes providerId, so providers do not share a temp cache. The same
        // temp directory is reused for the same id across runs.
        Path dir = enrichCacheDir != null
                ? enrichCacheDir
                : Path.of(System.getProperty("java.io.tmpdir"), "diggo-provider-" + providerId + "-enrich-cache");
        return new EnrichCache(dir);
    }

    /** Host-injected extra of a known type, or empty if absent or of a different
     *  runtime type. */
    public <T> Optional<T> extra(String key, Class<T> type) {
        // The key must not be null: lookups on Map.copyOf maps throw NullPointerException on a
        // null key.
        Object raw = extras.get(key);
        // A null type or a type mismatch returns empty instead of throwing ClassCastException.
        if (raw != null && type != null && type.isInstance(raw)) {
            return Optional.of(type.cast(raw));
        }
        return Optional.empty();
    }

    /** Whether this peer's search opt-in is enabled. */
    public boolean peerSearchEnabled(String id) {
        // The id must not be null, since contains on Set.copyOf sets throws on null.
        return peerSearchEnabled.contains(id);
    }

    /** Typed peer search client for {@code id}, cast to {@code type}, or
     *  {@link Optional#empty()} when the id is unknown or the runtime-type
     *  doesn't match. */
    public <T> Optional<T> peerSearch(String id, Class<T> type) {
        Object raw = peerSearchClients.get(id);
        if (raw != null && type != null && type.isInstance(raw)) {
            return Optional.of(type.cast(raw));
        }
        return Optional.empty();
    }
}
