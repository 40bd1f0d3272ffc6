package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.audio.EssentiaDetector;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderLogo;
import fr.zalritia.diggo.lib.externalsource.ProviderLogos;
import fr.zalritia.diggo.lib.mir.AudioStyleStatus;
import fr.zalritia.diggo.lib.settings.CredentialMasker;
import fr.zalritia.diggo.lib.settings.CredentialsSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.PluginEntitlements;
import fr.zalritia.diggo.lib.settings.PluginsSettings;
import fr.zalritia.diggo.wiring.LlmProviders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds the Settings → Plugins card view-models from the source id, adapting
 * {@link PluginsSettings} and {@link PluginEntitlements} to the UI.
 *
 * <p>A plugin is <em>To do</em> while something it needs is missing, <em>Ready</em>
 * when at least one of its features is enabled, and <em>Off</em> otherwise.
 */
public final class PluginViews {

    /** The type filter's values: "All" plus the capability filters. */
    private static final String ALL_TYPE = "all";
    /**
     * Order here is the order typeValues() lists the filters and typeOf() tries them; SHOP has its
     * own filter even though categoryOf() groups it under ALTERNATIVES.
     */
    private static final List<ExternalCapability> FILTERS = List.of(
            ExternalCapability.ALTERNATIVES,
            ExternalCapability.SHOP,
            ExternalCapability.ENRICH,
            ExternalCapability.DOWNLOAD,
            ExternalCapability.CATALOG,
            ExternalCapability.PLAYER,
            ExternalCapability.LLM);

    /**
     * Static helpers only; never instantiated.
     */
    private PluginViews() {}

    /** The cards the interface shows, in display order. */
    public static List<PluginView> visible(DiggoSettings settings) {
        // The states come from a resolver that answers null for every id, so nothing precomputed
        // is supplied to the registry.
        LlmProviders registry = LlmProviders.defaults();
        // One registry instance serves both the state lookup and the card build, so both see the
        // same providers.
        return visible(settings, registry, registry.states(settings, id -> null));
    }

    /**
     * As {@link #visible(DiggoSettings)} but with an already computed LLM
     * {@code states} map.
     */
    public static List<PluginView> visible(DiggoSettings settings, Map<String, LlmProviders.State> llmStates) {
        // The caller's states are used as given; ids absent from the map fall back to
        // NOT_CONFIGURED in of().
        return visible(settings, LlmProviders.defaults(), llmStates);
    }

    /** Same as {@link #visible(DiggoSettings, Map)} over an explicit LLM {@code registry}. */
    static List<PluginView> visible(DiggoSettings settings, LlmProviders registry, Map<String, LlmProviders.State> llmStates) {
        List<PluginView> out = new ArrayList<>();
        // Cards follow the entitlement order; a plugin whose of() is empty is dropped, not shown
        // as a placeholder.
        for (String id : PluginEntitlements.visiblePlugins()) {
            of(settings, registry, llmStates, id).ifPresent(out::add);
        }
        // The returned list is unmodifiable, so callers cannot reorder or add cards.
        return List.copyOf(out);
    }

    /**
     * The view-model for plugin {@code id}, or empty when none of its features
     * is available.
     */
    public static Optional<PluginView> of(DiggoSettings settings, String id) {
        LlmProviders registry = LlmProviders.defaults();
        // Builds the whole LLM state map just to answer a single id.
        return of(settings, registry, registry.states(settings, x -> null), id);
    }

    private static Optional<PluginView> of(DiggoSettings settings, LlmProviders registry,
            Map<String, LlmProviders.State> llmStates, String id) {
        // Chat providers take a separate path and never reach the credential or parallelism logic
        // below.
        if (PluginsSettings.isLlm(id)) {
            // A provider missing from the states map is treated as not configured, which gives a
            // To do card.
            return llmView(registry, id, llmStates.getOrDefault(id, LlmProviders.State.NOT_CONFIGURED));
        }

        // Only the features this instance actually owns — a source with none has no card.
        Set<ExternalCapability> granted = PluginEntitlements.availableFeatures(id);
        // No granted feature means no card at all, even if the provider exists.
        if (granted.isEmpty()) {
            return Optional.empty();
        }
        Optional<ExternalProvider> provider = ExternalProviders.find(id);
        // Null when the provider is unknown or declares no catalog info; missingReason,
        // credentialFields and the home link all branch on that null.
        ProviderCatalogInfo info = provider.flatMap(ExternalProvider::catalogInfo).orElse(null);

        List<PluginView.FeatureView> features = new ArrayList<>();
        // Walks the plugin's declared features in their own order but keeps only the granted ones,
        // so a feature that is declared but not owned never shows a toggle.
        for (ExternalCapability feature : PluginsSettings.features(id)) {
            if (granted.contains(feature)) {
                features.add(new PluginView.FeatureView(feature, PluginsSettings.featureKey(feature),
                        Messages.t("settings.plugins.feature." + PluginsSettings.featureKey(feature)),
                        settings.pluginEnabled(id, feature)));
            }
        }

        String missing = missingReason(settings, id, info);
        boolean anyOn = features.stream().anyMatch(PluginView.FeatureView::enabled);
        PluginView.Status status = missing != null ? PluginView.Status.TODO
                : anyOn ? PluginView.Status.READY : PluginView.Status.OFF;

        // The "local" id has no provider display name and takes a localized one; other unknown ids
        // show the raw id.
        return Optional.of(new PluginView(id,
                "local".equals(id) ? Messages.t("settings.plugins.local.name") : provider.map(ExternalProvider::displayName).orElse(id),
                iconClass(provider),
                blurb(id, granted),
                status,
                missing,
                List.copyOf(features),
                credentialFields(settings, id, info),
                info != null ? info.homeUrl() : homeUrl(id),
                downloadParallelism(settings, id, granted, provider),
                analysisParallelism(settings, id, granted),
                "/settings/plugins/" + id,
                null,
                wordmarkUrl(id)));
    }

    /**
     * A chat provider's card. It links to the chat settings page, carries no
     * credential fields, and its single LLM feature is on only while the provider
     * is available.
     */
    private static Optional<PluginView> llmView(LlmProviders registry, String id, LlmProviders.State state) {
        // Looked up in the LLM registry, not ExternalProviders, so a chat id unknown to the
        // registry gives no card.
        Optional<ExternalProvider> provider = registry.find(id);
        if (provider.isEmpty() || PluginEntitlements.availableFeatures(id).isEmpty()) {
            return Optional.empty();
        }

        // Exhaustive over State; adding a state breaks compilation here until it is mapped.
        PluginView.Status status = switch (state) {
            case AVAILABLE -> PluginView.Status.READY;
            case UNREACHABLE, NOT_RUNNING -> PluginView.Status.OFF;
            case NOT_CONFIGURED -> PluginView.Status.TODO;
        };

        // Only an unconfigured provider shows a missing reason.
        String missing = state == LlmProviders.State.NOT_CONFIGURED
                ? Messages.t("settings.plugins.reason.credentials") : null;

        // The single LLM toggle reflects reachability, not a user setting, so it cannot be on
        // unless the state is AVAILABLE.
        List<PluginView.FeatureView> features = List.of(new PluginView.FeatureView(ExternalCapability.LLM,
                PluginsSettings.featureKey(ExternalCapability.LLM),
                Messages.t("settings.plugins.feature.llm"),
                state == LlmProviders.State.AVAILABLE));

        // A null icon URL falls back to the generic cloud icon class.
        String icon = registry.iconUrl(id);
        return Optional.of(new PluginView(id,
                provider.get().displayName(),
                icon != null ? icon : "fa-solid fa-cloud",
                Messages.t("settings.chat." + id + ".blurb"),
                status,
                missing,
                features,
                List.of(),
                provider.get().catalogInfo().map(ProviderCatalogInfo::homeUrl).orElse(""),
                null,
                null,
                "/settings/chat/" + id,
                state,
                null));
    }

    /** The group under which {@code feature} lists — SHOP lives under Alternatives. */
    public static ExternalCapability categoryOf(ExternalCapability feature) {
        // Every other capability is its own group.
        return feature == ExternalCapability.SHOP ? ExternalCapability.ALTERNATIVES : feature;
    }

    /** All type filter values ("All" + one per capability filter). */
    public static List<String> typeValues() {
        List<String> out = new ArrayList<>();
        out.add(ALL_TYPE);
        for (ExternalCapability c : FILTERS) {
            out.add(PluginsSettings.featureKey(c));
        }
        return List.copyOf(out);
    }

    /** The capability filter a raw type string selects, or {@code null} for "All" / unknown. */
    public static ExternalCapability typeOf(String raw) {
        // Null and unknown both mean "All", so a bad query value never fails.
        if (raw == null) {
            return null;
        }
        // " Shop " becomes "shop", which then matches featureKey(SHOP) if that is its key.
        String value = raw.strip().toLowerCase(Locale.ROOT);
        for (ExternalCapability c : FILTERS) {
            if (PluginsSettings.featureKey(c).equals(value)) {
                return c;
            }
        }
        return null;
    }

    /** The raw filter value for {@code type} — {@code all} for "All" / no filter. */
    public static String typeValue(ExternalCapability type) {
        // Inverse of typeOf() for every filter value.
        return type == null ? ALL_TYPE : PluginsSettings.featureKey(type);
    }

    /**
     * The parallel-downloads slider for {@code id}, or {@code null} when the
     * DOWNLOAD feature is not granted or not supported by the plugin. The default
     * is the provider's own {@code defaultDownloadParallelism()}, or 1 without a provider.
     */
    static PluginView.DownloadParallelism downloadParallelism(DiggoSettings settings, String id,
            Set<ExternalCapability> granted, Optional<ExternalProvider> provider) {
        // Both checks are needed: granted without support, or support without grant, gives no
        // slider.
        if (!granted.contains(ExternalCapability.DOWNLOAD) || !PluginsSettings.supports(id, ExternalCapability.DOWNLOAD)) {
            return null;
        }
        // 10 below is the fixed slider ceiling whatever the default.
        int defaultValue = provider.map(ExternalProvider::defaultDownloadParallelism).orElse(1);
        return new PluginView.DownloadParallelism(settings.pluginDownloadParallelism(id, defaultValue),
                10, defaultValue);
    }

    /**
     * The analysis-parallelism slider for {@code id}, or {@code null} when the
     * ENRICH feature is not granted or the plugin does not analyze audio. The
     * default and ceiling come from {@link PluginsSettings#defaultAnalysisParallelism}
     * and {@link PluginsSettings#analysisParallelismMax}; the last flag tells whether
     * the ceiling is below the detected cores.
     */
    static PluginView.AnalysisParallelism analysisParallelism(DiggoSettings settings, String id,
            Set<ExternalCapability> granted) {
        if (!granted.contains(ExternalCapability.ENRICH) || !PluginsSettings.analyzes(id)) {
            return null;
        }
        // Clamped to at least 1 so later arithmetic never sees zero cores.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        long heap = Runtime.getRuntime().maxMemory();
        int max = PluginsSettings.analysisParallelismMax(id, cores, heap);
        // The flag is true when memory or the plugin's cap keeps the ceiling under the core count,
        // e.g. a max of 4 on 8 cores.
        return new PluginView.AnalysisParallelism(settings.pluginAnalysisParallelism(id, cores, heap),
                max,
                PluginsSettings.defaultAnalysisParallelism(id, cores, heap),
                max < cores);
    }

    /**
     * The localized reason a plugin still needs setting up, or {@code null} when
     * nothing is missing.
     */
    private static String missingReason(DiggoSettings settings, String id, ProviderCatalogInfo info) {
        // Hard-coded ids are checked first; only the default branch uses declared credential
        // fields.
        CredentialsSettings creds = settings.getCredentials();
        return switch (id) {
            case "essentia" -> EssentiaDetector.isAvailable()
                    ? null : Messages.t("settings.plugins.reason.essentia_missing");
            case "effnet" -> {
                AudioStyleStatus status = EffnetPluginWebHandler.status(settings);
                // Unknown EffNet reason keys map to a generic message in effnetReason().
                yield status.ready() ? null : effnetReason(status.reasonKey());
            }
            // Deezer needs both the ARL and a verified flag; the ARL alone still gives a reason.
            case "deezer" -> !present(creds.getDeezerCookieArl())
                    ? Messages.t("settings.plugins.reason.deezer_arl")
                    // ARL present but never verified — the plugin cannot be trusted yet.
                    : settings.pluginVerified("deezer") ? null
                    : Messages.t("settings.plugins.reason.deezer_unverified");
            // Both Spotify id and secret are required; either blank gives the same reason.
            case "spotify" -> present(creds.getSpotifyClientId()) && present(creds.getSpotifyClientSecret())
                    ? null : Messages.t("settings.plugins.reason.spotify_credentials");
            default -> {
                if (info == null) {
                    // Without catalog info there is nothing to check, so the plugin never reads as
                    // To do.
                    yield null; // nothing declared as required
                }
                // Only required fields count; optional blank fields never block readiness.
                List<ProviderCredentialField> missing = info.credentialFields().stream()
                        .filter(ProviderCredentialField::required)
                        .filter(f -> !present(credential(id, f.key(), creds)))
                        .toList();
                // Some providers are ready once enabled, even without their own credentials.
                if (missing.isEmpty() || (info.readyWhenProviderEnabled() && settings.pluginAnyEnabled(id))) {
                    yield null;
                }
                // A single missing field out of several required ones may name itself.
                String key = info.missingReasonKey();
                // Counted separately so a lone required field uses the provider-level reason
                // instead of its own.
                long required = info.credentialFields().stream()
                        .filter(ProviderCredentialField::required).count();
                // E.g. 2 required, 1 missing with its own key: that key is shown; 1 required and
                // missing: the provider key.
                if (missing.size() == 1 && required > 1 && missing.getFirst().missingReasonKey() != null) {
                    key = missing.getFirst().missingReasonKey();
                }
                // Falls back to the generic credentials reason when neither the provider nor the
                // field names one.
                yield key != null ? Messages.t(key) : Messages.t("settings.plugins.reason.credentials");
            }
        };
    }

    /**
     * The inline credential boxes a declarative plugin owns — one per declared
     * field. Empty for plugins without catalog info.
     *
     * <p>A field prefilled from the licence starts with the licence e-mail when
     * nothing is saved yet; a saved value always wins. Secret fields show only a
     * masked form of the saved value.
     */
    private static List<PluginView.CredentialField> credentialFields(DiggoSettings settings, String id,
            ProviderCatalogInfo info) {
        // Plugins without catalog info get no inline credential boxes.
        if (info == null) {
            return List.of();
        }
        List<PluginView.CredentialField> fields = new ArrayList<>();
        for (ProviderCredentialField field : info.credentialFields()) {
            String current = credential(id, field.key(), settings.getCredentials());
            boolean saved = present(current);
            // Secret fields never echo their value in plain text; only the masked form below is
            // sent.
            String plain = field.secret() ? ""
                    : field.prefillFromLicenseEmail()
                    ? valueOrLicenseEmail(current, WebLicenseInfo.status().email())
                    : (saved ? current.strip() : "");
            // The id and name embed the plugin id and field key; the name matches the settings
            // path "plugins.<id>.credentials.<key>".
            fields.add(new PluginView.CredentialField(
                    "plugin-cred-" + id + "-" + field.key(),
                    "plugins." + id + ".credentials." + field.key(),
                    Messages.t(field.labelKey()),
                    field.secret(),
                    field.inputType(),
                    plain,
                    field.secret() && saved ? CredentialMasker.masked(current) : "",
                    saved));
        }
        // Keeps the declared field order.
        return List.copyOf(fields);
    }

    /** The prefill rule of a licence-prefilled field, as a pure function: the saved value always wins. */
    static String valueOrLicenseEmail(String saved, String licenseEmail) {
        // Blank saved values count as absent, so whitespace does not block the licence prefill.
        if (present(saved)) {
            return saved.strip();
        }
        return present(licenseEmail) ? licenseEmail.strip() : "";
    }

    /** The stored value of credential {@code key} on plugin {@code pluginId}. */
    private static String credential(String pluginId, String key, CredentialsSettings creds) {
        // Returns null when no PLUGIN_FIELDS entry matches the pair, which present() treats as
        // missing.
        return CredentialsSettings.PLUGIN_FIELDS.stream()
                .filter(f -> f.pluginId().equals(pluginId) && f.key().equals(key))
                .findFirst()
                .map(f -> f.getter().apply(creds))
                .orElse(null);
    }

    private static boolean present(String s) {
        // Blank and null are both absent throughout this class.
        return s != null && !s.isBlank();
    }

    /**
     * The blurb a card shows: the plugin's own statement of what it does, with the
     * download sentence appended only while downloading is actually available.
     */
    private static String blurb(String id, Set<ExternalCapability> granted) {
        String base = Messages.t("settings.plugins." + id + ".blurb");
        String extra = switch (id) {
            // The download sentence depends on the DOWNLOAD grant, so an instance without it never
            // advertises downloading.
            case "deezer", "spotify", "soundcloud" -> granted.contains(ExternalCapability.DOWNLOAD)
                    ? Messages.t("settings.plugins." + id + ".blurb_download") : null;
            // Bandcamp uses a separate entitlement check rather than the granted set.
            case "bandcamp" -> PluginEntitlements.bandcampPreviewAllowed()
                    ? Messages.t("settings.plugins.bandcamp.blurb_download") : null;
            case "youtube" -> granted.contains(ExternalCapability.DOWNLOAD)
                    ? Messages.t("settings.plugins.youtube.blurb_download") : null;
            default -> null;
        };
        // Joined with one space; no extra sentence leaves the base untouched.
        return extra == null ? base : base + " " + extra;
    }

    /**
     * The icon class for a source's logo, resolved via {@link ProviderLogos}, or the
     * generic cloud fallback for an unknown source.
     */
    static String sourceIconClass(String id) {
        Optional<ExternalProvider> provider = ExternalProviders.find(id);
        if (provider.isEmpty()) {
            return "fa-solid fa-cloud";
        }
        return iconClass(provider);
    }

    /**
     * The provider may be absent; resolve() receives null in that case.
     */
    private static String iconClass(Optional<ExternalProvider> provider) {
        ProviderLogo logo = ProviderLogos.resolve(provider.orElse(null));
        return logo.isNone() ? "fa-solid fa-cloud" : logo.value();
    }

    /**
     * The wordmark image a plugin card shows, or {@code null} when it has none.
     * Listed, not derived from the id, so only known files are served.
     */
    static String wordmarkUrl(String id) {
        // Fixed paths only, so no id builds an arbitrary static path.
        return switch (id) {
            case "theaudiodb" -> "/static/plugins/theaudiodb/wordmark.png";
            case "essentia" -> "/static/plugins/essentia/wordmark.svg";
            default -> null;
        };
    }

    /** The EffNet status reason, localized with a generic fallback. */
    private static String effnetReason(String reasonKey) {
        // Only these four keys have their own messages; any other, known or not, reads as
        // runtime-unavailable.
        return switch (reasonKey) {
            case "no-ffmpeg", "models-missing", "models-corrupt", "unsupported-platform" ->
                    Messages.t("settings.plugins.reason.effnet." + reasonKey);
            default -> Messages.t("settings.plugins.reason.effnet.runtime-unavailable");
        };
    }

    /** Home link for plugins without a {@link ProviderCatalogInfo}. */
    private static String homeUrl(String id) {
        // Used only when catalog info is absent; other ids get an empty link.
        return switch (id) {
            case "deezer" -> "https://www.deezer.com";
            case "spotify" -> "https://www.spotify.com";
            case "youtube" -> "https://www.youtube.com";
            case "essentia" -> "https://essentia.upf.edu";
            case "effnet" -> "https://essentia.upf.edu/models.html";
            default -> "";
        };
    }
}
