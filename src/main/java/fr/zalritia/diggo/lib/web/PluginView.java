package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.settings.PluginsSettings;
import fr.zalritia.diggo.wiring.LlmProviders;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * View model for one plugin gallery card in the Plugins tab.
 *
 * <p>Bundles everything the card needs so the template stays logic-free: the static
 * blurb, the status, the features it provides (each carrying a filter-pill
 * key), the credential fields to render, the home link, and the parallelism steppers.
 */
public record PluginView(
    String id,
    String name,
    String iconClass,
    String blurb,
    Status status,
    String missingReason,
    List<FeatureView> features,
    List<CredentialField> credentialFields,
    String homeUrl,
    DownloadParallelism downloadParallelism,
    AnalysisParallelism analysisParallelism,
    String detailUrl,
    LlmProviders.State llmState,
    String wordmarkUrl) {

    /** The state the card's status pill shows. */
    public enum Status { READY, TODO, OFF }

    /** Audio-downloads worker stepper: current value, upper bound and default. */
    public record DownloadParallelism(int value, int max, int defaultValue) {}

    /** Analysis worker stepper: current value, upper bound, default and whether memory limits it. */
    public record AnalysisParallelism(int value, int max, int defaultValue, boolean memoryLimited) {}

    /** A credential input the card renders. */
    public record CredentialField(String id, String name, String label, boolean secret, String inputType, String value,
            String placeholder, boolean saved) {}

    /**
     * One feature a plugin provides, listed as a pill on the card.
     *
     * @param feature   the capability for this feature
     * @param key       the raw feature segment ({@code metadata}, {@code audio}, {@code tracklist}, {@code cleanup}, a shop id)
     * @param label     the user-facing pill label
     * @param enabled   whether the feature is enabled
     */
    public record FeatureView(ExternalCapability feature, String key, String label, boolean enabled) {

        /**
         * The feature category this pill rolls up under, via {@link PluginViews#categoryOf}.
         */
        public String category() {
            // Category keys come from the capability's category, not from the raw segment, so
            // several pills can share one filter.
            return PluginsSettings.featureKey(PluginViews.categoryOf(feature));
        }

        /**
         * Filter keys this pill passes. Every pill carries the filter of its category; a
         * shop pill additionally carries its per-shop key.
         */
        public List<String> filterKeys() {
            // A shop pill matches both the shop category filter and its own shop id filter.
            return feature == ExternalCapability.SHOP ? List.of(category(), key) : List.of(category());
        }

        /**
         * The pill's filter key — its raw feature segment, so for shop pills the shop id.
         */
        public String pillKey() {
            return key;
        }

        /**
         * The pill label as shown on the card. Shop pills all display the generic word
         * "shop" while their filter keys stay per-shop.
         */
        public String pillLabel() {
            // Every shop pill shows the same word, so shops are told apart only by their filter
            // keys.
            return feature == ExternalCapability.SHOP
                ? Messages.t("settings.plugins.filter.shop")
                : label;
        }
    }

    /** The CSS brand class of this plugin's card. */
    public String brandClass() {
        return "plugin-brand-" + id;
    }

    /** The {@link FeatureView} for one capability, or {@code null} when not provided. */
    public FeatureView feature(ExternalCapability capability) {
        // Returns the first match; a later feature with the same capability is never returned.
        for (FeatureView f : features) {
            if (f.feature() == capability) {
                return f;
            }
        }
        return null;
    }

    /** One-line features summary, e.g. "metadata · audio". */
    public String featureSummary() {
        return features.stream().map(FeatureView::label).collect(Collectors.joining(" · "));
    }

    /** Whether this plugin provides the given capability. */
    public boolean has(ExternalCapability capability) {
        return feature(capability) != null;
    }

    /** Space-separated, distinct filter keys for client-side filtering. */
    public String featureKeys() {
        // distinct removes the shared category key that several pills of one category would
        // repeat.
        return features.stream()
            .flatMap(f -> f.filterKeys().stream())
            .distinct()
            .collect(Collectors.joining(" "));
    }

    /** Whether this plugin passes the given filter key. */
    public boolean hasFeatureKey(String key) {
        return features.stream().anyMatch(f -> f.filterKeys().contains(key));
    }

    /** True for the LLM card — it carries the runtime detector's {@link #llmState}. */
    public boolean isLlm() {
        return llmState != null;
    }

    /** The status-pill label: the detector's degraded label for an unreachable or stopped LLM, else the status label. */
    public String stateLabel() {
        // A degraded LLM overrides the plugin's own status label; a null llmState means this is
        // not the LLM card and always uses the status.
        if (llmState == LlmProviders.State.UNREACHABLE || llmState == LlmProviders.State.NOT_RUNNING) {
            return Messages.t("settings.plugins.llm.unreachable_state");
        }
        // Lower-cased with the root locale so the message key does not change with the default
        // locale, e.g. "settings.plugins.state.ready".
        return Messages.t("settings.plugins.state." + status.name().toLowerCase(Locale.ROOT));
    }

    /** The status-pill colour class — the detector's pill for a degraded LLM, else the status class. */
    public String stateClass() {
        // Unreachable and not-running LLMs get different colours, though both share one label.
        if (llmState == LlmProviders.State.UNREACHABLE) return "is-todo";
        if (llmState == LlmProviders.State.NOT_RUNNING) return "is-off";
        return "is-" + status.name().toLowerCase(Locale.ROOT);
    }

    /** The status-pill tooltip — the detector's why for a degraded LLM pill, else the missing reason. */
    public String stateTitle() {
        if (llmState == LlmProviders.State.UNREACHABLE) return Messages.t("settings.plugins.llm.unreachable_tip");
        if (llmState == LlmProviders.State.NOT_RUNNING) return Messages.t("settings.plugins.llm.not_running_tip");
        return missingReason;
    }
}
