/*
 * Wires the Bandcamp plugin. Enrichment, shop lookup, the collection catalog, downloads and
 * previews all go through one shared HTTP client. Downloads and the catalog also share one
 * collection service, which reads the session cookie lazily from a static AtomicReference.
 * downloader() and catalog() write the current credential into that reference before building
 * their sources, so every holder of the shared service sees whichever value was written last.
 * Per-runtime settings arrive as suppliers in the runtime extras and are re-read on each get().
 * The stream clients for downloads and previews sit in holder classes and are created only on
 * first use.
 */
package fr.zalritia.diggo.provider.bandcamp;

import fr.zalritia.diggo.lib.alternatives.ShopSource;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampDownloader;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampPurchases;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.lib.download.bandcamp.CachingBandcampStreamClient;
import fr.zalritia.diggo.lib.download.bandcamp.NewPipeBandcampStreamClient;
import fr.zalritia.diggo.lib.enrich.bandcamp.BandcampShopSource;
import fr.zalritia.diggo.lib.enrich.bandcamp.BandcampWebSource;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.PreviewStreamResolver;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderRuntime;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.logging.LoggingHttpClient;
import fr.zalritia.diggo.provider.bandcamp.catalog.BandcampCatalogSource;
import fr.zalritia.diggo.provider.bandcamp.catalog.BandcampPreviewResolver;
import fr.zalritia.diggo.provider.bandcamp.catalog.CachingBandcampPreviewResolver;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampCollectionService;
import fr.zalritia.diggo.provider.bandcamp.collection.JdkBandcampCollectionClient;
import fr.zalritia.diggo.provider.bandcamp.collection.JdkBandcampProfiles;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTagOptions;
import fr.zalritia.diggo.provider.bandcamp.purchase.CookieBandcampPurchases;
import fr.zalritia.diggo.provider.bandcamp.purchase.DownloadPageCache;
import fr.zalritia.diggo.provider.bandcamp.purchase.JdkBandcampPurchaseClient;
import fr.zalritia.diggo.provider.bandcamp.purchase.PurchaseFormat;
import fr.zalritia.diggo.provider.bandcamp.search.JdkBandcampPageClient;
import fr.zalritia.diggo.provider.bandcamp.search.JdkBandcampSearchClient;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Bandcamp plugin. Capabilities: ENRICH + DOWNLOAD + CATALOG + SHOP +
 * SETTINGS (optional session cookie credential).
 *
 * <p>Previews: for a supported Bandcamp {@code https://} URL,
 * {@link #resolvePreview} resolves a stream URL through the shared preview
 * resolver; any other id declines with {@link Optional#empty()}.
 */
public final class BandcampExternalProvider implements ExternalProvider {

    /**
     * Shared HTTP client: 15 s connect timeout, follow redirects.
     */
    private static final HttpClient SHARED_HTTP = LoggingHttpClient.wrap(HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build());

    /**
     * The current session cookie, read lazily through {@code SESSION_COOKIE::get}.
     */
    private static final AtomicReference<String> SESSION_COOKIE = new AtomicReference<>();

    /**
     * Process-wide collection service, shared by downloads and the catalog.
     */
    private static final BandcampCollectionService COLLECTION = new BandcampCollectionService(
            new JdkBandcampCollectionClient(SHARED_HTTP, "https://bandcamp.com"),
            SESSION_COOKIE::get,
            Clock.systemUTC(),
            Duration.ofMinutes(5));

    /**
     * Short-lived (5 min) cache of parsed download pages of purchased releases.
     */
    private static final DownloadPageCache DOWNLOAD_PAGES =
            new DownloadPageCache(Clock.systemUTC(), Duration.ofMinutes(5));

    /**
     * Row cap handed to the catalog source when it is built.
     */
    private static final int MAX_COLLECTION_ROWS = 1000;

    /**
     * Delay handed to both the enrichment and the shop sources.
     */
    private static final Duration PAGE_DELAY = Duration.ofMillis(300);

    /**
     * Credential key for the session cookie, read by downloader() and catalog().
     */
    static final String CREDENTIAL = "cookie";

    /**
     * Extra key for a BooleanSupplier; tagOptions() defaults it to true when absent.
     */
    static final String SPLIT_ARTIST_TITLE = "splitArtistTitle";

    /**
     * Extra key for a BooleanSupplier; tagOptions() defaults it to true when absent.
     */
    static final String REMOVE_COMMENT = "removeComment";

    /**
     * Extra key for a Supplier of the format key string, read by purchaseFormat().
     */
    static final String PURCHASE_FORMAT = "purchaseFormat";

    /**
     * Extra key for a BooleanSupplier passed to the downloader; it defaults to true when absent.
     */
    static final String PREVIEW_ALLOWED = "previewAllowed";

    /**
     * Shared chosen-format reader: unknown or missing key resolves to the
     * default format.
     */
    static Supplier<PurchaseFormat> purchaseFormat(ProviderRuntime runtime) {
        // The setting supplier is looked up once, but the key is resolved on every get(). A later
        // change of the stored key therefore takes effect, and a null or unknown key yields the
        // default format.
        Supplier<String> key = stringSetting(runtime, PURCHASE_FORMAT);
        return () -> PurchaseFormat.fromKey(key.get()).orElse(PurchaseFormat.defaultFormat());
    }

    /**
     * Extras are looked up by the raw Supplier class, so the element type is not checked here. A
     * missing extra becomes a supplier that returns null.
     */
    @SuppressWarnings("unchecked")
    private static Supplier<String> stringSetting(ProviderRuntime runtime, String name) {
        return runtime.extra(name, Supplier.class)
                .map(s -> (Supplier<String>) s)
                .orElse(() -> null);
    }

    /**
     * Reads the two tag-split toggles from the runtime's extras.
     */
    static Supplier<BandcampTagOptions> tagOptions(ProviderRuntime runtime) {
        // Both toggles default to true when their extra is absent.
        BooleanSupplier split = runtime.extra(SPLIT_ARTIST_TITLE, BooleanSupplier.class)
                .orElse(() -> true);
        BooleanSupplier remove = runtime.extra(REMOVE_COMMENT, BooleanSupplier.class)
                .orElse(() -> true);
        // A fresh options record is built on each get(), from the current toggle values.
        return () -> new BandcampTagOptions(split.getAsBoolean(), remove.getAsBoolean());
    }

    // ── Discovery ────────────────────────────────────────────────────────────
    @Override
    public String id() {
        return "bandcamp";
    }

    @Override
    public String displayName() {
        return "Bandcamp";
    }

    @Override
    public Optional<String> logo() {
        // An icon class string rather than an image path; catalogInfo() passes the same string.
        return Optional.of("fa-brands fa-bandcamp");
    }

    @Override
    public Set<EnrichField> enrichFields() {
        return EnumSet.of(
                EnrichField.TITLE,
                EnrichField.ARTIST,
                EnrichField.ALBUM,
                EnrichField.YEAR,
                EnrichField.GENRE,
                EnrichField.ARTWORK);
    }

    @Override
    public Set<ExternalCapability> capabilities() {
        return EnumSet.of(
                ExternalCapability.ENRICH,
                ExternalCapability.DOWNLOAD,
                ExternalCapability.CATALOG,
                ExternalCapability.SHOP,
                ExternalCapability.SETTINGS);
    }

    // ── Capabilities ─────────────────────────────────────────────────────────
    @Override
    public Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        // New search and page clients are created per call but reuse SHARED_HTTP. The enrichment
        // cache is obtained for this provider's id.
        return Optional.of(new BandcampWebSource(
                new JdkBandcampSearchClient(SHARED_HTTP, "https://bandcamp.com"),
                new JdkBandcampPageClient(SHARED_HTTP),
                runtime.enrichCache(id()),
                tagOptions(runtime),
                PAGE_DELAY));
    }

    @Override
    public Optional<Downloader> downloader(ProviderRuntime runtime) {
        // The stored cookie, or null when none exists, overwrites the shared reference. The shared
        // service used by earlier-built catalog sources then reads this value too.
        SESSION_COOKIE.set(runtime.credentials().get(CREDENTIAL).orElse(null));
        // Purchases read the cookie through the same shared reference and the shared collection
        // service. The format is resolved lazily per purchase from the runtime setting.
        BandcampPurchases purchases = new CookieBandcampPurchases(
                COLLECTION,
                new JdkBandcampPurchaseClient(),
                SESSION_COOKIE::get,
                purchaseFormat(runtime),
                DOWNLOAD_PAGES);
        // The first reference to DownloadClientHolder.CLIENT creates the caching stream client.
        // Previews are allowed unless the runtime supplies a toggle saying otherwise.
        return Optional.of(new BandcampDownloader(
                DownloadClientHolder.CLIENT, SHARED_HTTP, tagOptions(runtime), purchases, runtime.extra(PREVIEW_ALLOWED, BooleanSupplier.class)
                .orElse(() -> true), new JdkBandcampProfiles(SHARED_HTTP, "https://bandcamp.com")));
    }

    @Override
    public Optional<ShopSource> shop(ProviderRuntime runtime) {
        // Same clients and delay as enrich(), but with no enrichment cache.
        return Optional.of(new BandcampShopSource(
                new JdkBandcampSearchClient(SHARED_HTTP, "https://bandcamp.com"),
                new JdkBandcampPageClient(SHARED_HTTP),
                tagOptions(runtime),
                PAGE_DELAY));
    }

    /**
     * A CatalogSource needs a session cookie to read the collection.
     */
    @Override
    public Optional<CatalogSource> catalog(ProviderRuntime runtime) {
        String cookie = runtime.credentials().get(CREDENTIAL).orElse(null);
        // An absent or blank cookie yields no catalog and leaves the shared reference untouched,
        // unlike downloader().
        if (cookie == null || cookie.isBlank()) {
            return Optional.empty();
        }
        SESSION_COOKIE.set(cookie);
        // The "downloadActive" extra defaults to false. The preview resolver is the same shared
        // instance resolvePreview() uses.
        return Optional.of(new BandcampCatalogSource(
                COLLECTION,
                tagOptions(runtime),
                MAX_COLLECTION_ROWS,
                previewResolver(),
                runtime.extra("downloadActive", BooleanSupplier.class).orElse(() -> false)));
    }

    @Override
    public Optional<PreviewStreamResolver> previewResolver(ProviderRuntime runtime) {
        // The runtime is ignored; every runtime gets the same static resolver.
        return Optional.of(BandcampExternalProvider::resolvePreview);
    }

    /**
     * Non-Bandcamp ids decline with empty; supported Bandcamp {@code https://}
     * URLs go through the shared {@link BandcampPreviewResolver}.
     */
    private static Optional<String> resolvePreview(String id) throws IOException {
        // Null, non-https and unsupported URLs are declined before the resolver is reached, so
        // they never trigger creation of the preview clients.
        if (id == null || !id.startsWith("https://") || !BandcampUrlSupport.supportsUrl(id)) {
            return Optional.empty();
        }
        return previewResolver().resolve(id);
    }

    private static BandcampPreviewResolver previewResolver() {
        // The first call initialises PreviewClientHolder. Class initialisation makes that creation
        // happen once, even with concurrent callers.
        return PreviewClientHolder.RESOLVER;
    }

    // ── Lazily-initialised shared singletons ─────────────────────────────────
    private static final class DownloadClientHolder {

        /**
         * Wraps its own stream client in a caching layer built from the UTC clock, a five-minute
         * duration and 50. It is separate from the preview clients.
         */
        static final CachingBandcampStreamClient CLIENT = new CachingBandcampStreamClient(
                new NewPipeBandcampStreamClient(SHARED_HTTP), Clock.systemUTC(), Duration.ofMinutes(5), 50);
    }

    private static final class PreviewClientHolder {

        static final NewPipeBandcampStreamClient CLIENT = new NewPipeBandcampStreamClient(SHARED_HTTP);
        /**
         * Caches previewStreamUrl lookups of a dedicated stream client with a twenty-minute
         * duration.
         */
        static final BandcampPreviewResolver RESOLVER =
                new CachingBandcampPreviewResolver(CLIENT::previewStreamUrl, Duration.ofMinutes(20));
    }

    @Override
    public Optional<ProviderCatalogInfo> catalogInfo() {
        // No credential fields are declared, so the catalog entry requires nothing; the cookie is
        // read only when present.
        return Optional.of(new ProviderCatalogInfo("https://bandcamp.com", "fa-brands fa-bandcamp", List.of(), null));
    }

    @Override
    public Optional<ProviderSettingsContribution> settings() {
        return Optional.of(new BandcampProviderSettingsPanel());
    }

    @Override
    public Optional<ProviderWebContribution> web() {
        return Optional.of(new BandcampProviderWebContribution());
    }

    @Override
    public int defaultDownloadParallelism() {
        // Default number of parallel downloads offered for this provider.
        return 4;
    }
}
