package fr.zalritia.diggo.lib.externalsource;

import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.alternatives.ShopSource;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;
import fr.zalritia.diggo.lib.enrich.source.EnrichSource;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer;

import java.util.Optional;
import java.util.Set;

/**
 * SPI declaring a pluggable source. Implementations are discovered via
 * {@link java.util.ServiceLoader}.
 *
 * <p>Each capability method returns {@link Optional} so the registry can
 * cheaply ask "does this provider have a downloader / catalog / etc?".
 * Heavy resources (HTTP clients, caches) should be obtained through the
 * {@link ProviderRuntime} arg of each factory method.</p>
 */
public interface ExternalProvider {

    /**
     * Matched with equals by ExternalProviders.find, so the id must be unique across loaded
     * providers; it is also the key in LlmSettingsKeys paths and the bundled logo path.
     */
    String id();
    String displayName();
    /**
     * The registry reads these flags, so each declared capability should come with an overridden
     * factory method that returns a value; the defaults below all return empty.
     */
    Set<ExternalCapability> capabilities();

    default Optional<EnrichSource> enrich(ProviderRuntime runtime) {
        return Optional.empty();
    }

    default Optional<Downloader> downloader(ProviderRuntime runtime) {
        return Optional.empty();
    }

    /**
     * This is the catalog package's CatalogSource, a different type from the CatalogSource
     * interface in this package.
     */
    default Optional<fr.zalritia.diggo.lib.catalog.CatalogSource> catalog(ProviderRuntime runtime) {
        return Optional.empty();
    }

    /**
     * Resolve a Diggo catalog item id to a directly-playable stream URL.
     * Optional; default empty.
     */
    default Optional<PreviewStreamResolver> previewResolver(ProviderRuntime runtime) {
        return Optional.empty();
    }

    default Optional<ProviderCatalogInfo> catalogInfo() {
        return Optional.empty();
    }

    /**
     * The provider's logo for the host's UI: either an image path
     * (same-origin, served by the host) or a Font Awesome class chain.
     * {@link Optional#empty()} (the default) makes the host fall back to
     * {@link #catalogInfo()}'s icon, then to the bundled
     * {@code static/plugins/<id>/logo.svg} convention.
     */
    default Optional<String> logo() {
        return Optional.empty();
    }

    /**
     * The enrichment fields this provider backfills. Empty by default; see
     * {@link EnrichField}.
     */
    default Set<EnrichField> enrichFields() {
        return Set.of();
    }

    /**
     * The provider's settings panel — rendered HTML and apply logic the host
     * drops into its settings page. Empty by default. Pairs with the
     * {@link ExternalCapability#SETTINGS} capability.
     */
    default Optional<ProviderSettingsContribution> settings() {
        return Optional.empty();
    }

    /**
     * The provider's web contribution — routes plus optional i18n / static
     * prefixes. Empty by default.
     */
    default Optional<ProviderWebContribution> web() {
        return Optional.empty();
    }

    /**
     * The provider's LLM contribution, exposed as a
     * {@link fr.zalritia.diggo.lib.llm.LlmProvider}. Empty by default. Pairs with
     * the {@link ExternalCapability#LLM} capability.
     */
    default Optional<LlmProvider> llm(ProviderRuntime runtime) {
        return Optional.empty();
    }

    /**
     * Optional. Produces this provider's {@link fr.zalritia.diggo.lib.mir.AudioStyleAnalyzer}.
     * Most providers don't carry one, so the default returns empty.
     */
    default Optional<AudioStyleAnalyzer> styleAnalyzer(ProviderRuntime runtime) {
        return Optional.empty();
    }

    /** Optional. Contributes seeds to the enrichment bootstrap (track-page
     *  "related / suggested" recommendations). Most providers don't, so the
     *  default is empty. See
     *  {@link fr.zalritia.diggo.lib.alternatives.AlternativesSource}. */
    default Optional<AlternativesSource> alternatives(ProviderRuntime runtime) {
        return Optional.empty();
    }

    /** Optional. Contributes "Where to listen?" links (purchase / streaming /
     *  podcast destinations) to a track's shop popup, without core naming the
     *  provider. Most providers don't, so the default is empty. See
     *  {@link fr.zalritia.diggo.lib.alternatives.ShopSource}. */
    default Optional<ShopSource> shop(ProviderRuntime runtime) {
        return Optional.empty();
    }

    /** When several providers declare the {@code llm()} capability, lowest priority wins. */
    default int llmPriority() {
        return 100;
    }

    /**
     * How many concurrent in-flight requests this provider tolerates, for
     * queues that fetch from it. Defaults to {@code 1}.
     */
    default int defaultDownloadParallelism() {
        return 1;
    }
}
