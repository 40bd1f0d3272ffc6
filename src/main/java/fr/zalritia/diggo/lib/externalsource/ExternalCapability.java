package fr.zalritia.diggo.lib.externalsource;

/** Capabilities declared by an external source. Used by the registries to
 *  know which interfaces a given impl satisfies. */
public enum ExternalCapability {
    /** Implements {@link fr.zalritia.diggo.lib.enrich.source.EnrichSource}. */
    ENRICH,
    /** Implements {@link fr.zalritia.diggo.lib.download.Downloader}. */
    DOWNLOAD,
    /** Implements {@link CatalogSource} (catalog crawler). */
    CATALOG,
    /** Provides external playback for ungated streams (embed iframe). */
    PLAYER,
    /** Implements {@link fr.zalritia.diggo.lib.alternatives.AlternativesSource}:
     *  contributes seeds to enrichment bootstrap (track-page
     *  related/suggested recommendations). */
    ALTERNATIVES,
    /** Implements {@link fr.zalritia.diggo.lib.alternatives.ShopSource}:
     *  contributes links (purchase / streaming / podcast destinations)
     *  to a track's "Where to listen?" popup. */
    SHOP,
    /** Contributes an {@link fr.zalritia.diggo.lib.externalsource.ProviderSettingsContribution}:
     *  an HTML fragment + apply logic rendered into the host's settings page
     *  (e.g. a login/OAuth modal) without core naming the provider. */
    SETTINGS,
    /** Implements {@link fr.zalritia.diggo.lib.llm.LlmProvider}: contributes a
     *  conversational-AI provider into the host's on-demand / chat settings
     *  without core naming the plugin. */
    LLM,
}
