package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@code plugins:} block of {@code diggo.yml}: which {@linkplain ExternalCapability features}
 * each plugin offers, the user's explicit switches on them, and the per-plugin options
 * (verification, parallelism, LLM overrides, iTunes country, effnet models directory).
 *
 * @see ExternalCapability
 */
public final class PluginsSettings {

    /**
     * The one table of which features each plugin offers, keyed by plugin identifier in a stable
     * order.
     */
    private static final Map<String, Set<ExternalCapability>> FEATURES = featureTable();

    /**
     * The subset of {@link #FEATURES} that can be switched: the same table minus the
     * {@linkplain #isSwitchable(ExternalCapability) non-switchable} capabilities.
     */
    private static final Map<String, Set<ExternalCapability>> SWITCHABLE = switchableTable();
    /**
     * Per-plugin explicit user switches; a plugin appears only after its first set, and an absent
     * feature inherits defaultEnabled.
     */
    private final Map<String, Map<ExternalCapability, Boolean>> explicit = new HashMap<>();

    /**
     * Verified choices; absent means none recorded, so verified returns null rather than false.
     */
    private final Map<String, Boolean> verified = new HashMap<>();
    /**
     * Absent reads as false through featuresConfirmed.
     */
    private final Map<String, Boolean> featuresConfirmed = new HashMap<>();
    /**
     * Keys are only plugins whose switchable features include DOWNLOAD, values at least 1; absent
     * means untouched.
     */
    private final Map<String, Integer> downloadParallelism = new HashMap<>();
    /**
     * Keys are only essentia or effnet, values at least 1.
     */
    private final Map<String, Integer> analysisParallelism = new HashMap<>();
    private String effnetModelsDir;
    private String itunesCountry;

    /**
     * The upper bound offered for the download parallelism.
     */
    public static final int MAX_DOWNLOAD_PARALLELISM = 10;

    /**
     * The per-LLM configuration overrides, keyed by plugin identifier then by
     * {@link LlmSettingsKeys} option name. An absent entry (or key) means no override.
     */
    private final Map<String, Map<String, String>> llmOptions = new HashMap<>();

    /**
     * The plugin ids that offer an LLM capability, derived from the {@link #FEATURES} table.
     */
    private static final List<String> LLM_IDS = FEATURES.entrySet().stream()
            .filter(entry -> entry.getValue().contains(ExternalCapability.LLM))
            .map(Map.Entry::getKey).toList();

    /**
     * LinkedHashMap keeps insertion order, which ids, LLM_IDS and SWITCHABLE all inherit;
     * reordering these puts changes the order callers see.
     */
    private static Map<String, Set<ExternalCapability>> featureTable() {
        Map<String, Set<ExternalCapability>> table = new LinkedHashMap<>();
        table.put("local", EnumSet.of(ExternalCapability.ENRICH));
        table.put("theaudiodb", EnumSet.of(ExternalCapability.ENRICH));
        table.put("discogs", EnumSet.of(ExternalCapability.ENRICH));
        table.put("musicbrainz", EnumSet.of(ExternalCapability.ENRICH));
        table.put("essentia", EnumSet.of(ExternalCapability.ENRICH));
        table.put("effnet", EnumSet.of(ExternalCapability.ENRICH));
        table.put("deezer",
                EnumSet.of(ExternalCapability.ENRICH, ExternalCapability.DOWNLOAD, ExternalCapability.CATALOG,
                        ExternalCapability.ALTERNATIVES));
        table.put("spotify",
                EnumSet.of(ExternalCapability.ENRICH, ExternalCapability.DOWNLOAD, ExternalCapability.CATALOG,
                        ExternalCapability.PLAYER, ExternalCapability.ALTERNATIVES));
        table.put("soundcloud",
                EnumSet.of(ExternalCapability.ENRICH, ExternalCapability.DOWNLOAD, ExternalCapability.PLAYER,
                        ExternalCapability.ALTERNATIVES));
        table.put("bandcamp",
                EnumSet.of(ExternalCapability.ENRICH, ExternalCapability.DOWNLOAD, ExternalCapability.CATALOG,
                        ExternalCapability.SHOP));
        table.put("itunes", EnumSet.of(ExternalCapability.SHOP));
        table.put("url", EnumSet.of(ExternalCapability.DOWNLOAD));
        table.put("youtube", EnumSet.of(ExternalCapability.DOWNLOAD, ExternalCapability.ALTERNATIVES));
        table.put("ollama", EnumSet.of(ExternalCapability.LLM));
        table.put("openai", EnumSet.of(ExternalCapability.LLM));
        table.put("mistral", EnumSet.of(ExternalCapability.LLM));
        table.put("anthropic", EnumSet.of(ExternalCapability.LLM));
        return Collections.unmodifiableMap(table);
    }

    /**
     * Must run after FEATURES is assigned: static fields initialise in declaration order, and
     * FEATURES is declared first.
     */
    private static Map<String, Set<ExternalCapability>> switchableTable() {
        Map<String, Set<ExternalCapability>> table = new LinkedHashMap<>();
        for (Map.Entry<String, Set<ExternalCapability>> entry : FEATURES.entrySet()) {
            Set<ExternalCapability> features = EnumSet.noneOf(ExternalCapability.class);
            for (ExternalCapability capability : entry.getValue()) {
                if (isSwitchable(capability)) {
                    features.add(capability);
                }
            }
            // Every plugin gets an entry even when nothing is switchable, so the LLM plugins map
            // to an empty set here.
            table.put(entry.getKey(), Collections.unmodifiableSet(features));
        }
        return Collections.unmodifiableMap(table);
    }

    /**
     * @return every known plugin identifier, in declaration order
     */
    public static List<String> ids() {
        // A copy, so callers cannot reach the backing table.
        return List.copyOf(FEATURES.keySet());
    }

    /**
     * The switchable capabilities a plugin offers (see {@link #isSwitchable(ExternalCapability)}).
     *
     * @param pluginId a plugin identifier
     * @return the switchable offered capabilities, empty for an unknown identifier
     */
    public static Set<ExternalCapability> features(String pluginId) {
        Set<ExternalCapability> features = SWITCHABLE.get(pluginId);
        // Unknown ids yield an empty set rather than null, so supports and setVerified treat them
        // like plugins with no switchable feature.
        return features == null ? Set.of() : features;
    }

    /**
     * Every capability a plugin offers, switchable or not.
     *
     * @param pluginId a plugin identifier
     * @return the offered capabilities, empty for an unknown identifier
     */
    public static Set<ExternalCapability> offered(String pluginId) {
        Set<ExternalCapability> features = FEATURES.get(pluginId);
        return features == null ? Set.of() : Collections.unmodifiableSet(features);
    }

    /**
     * Whether a plugin offers {@code capability} at all, switchable or not.
     */
    public static boolean offers(String pluginId, ExternalCapability capability) {
        return offered(pluginId).contains(capability);
    }

    /**
     * Whether {@code pluginId} offers {@code feature} as a switchable capability (not whether it is
     * enabled). {@link #set(String, ExternalCapability, boolean)} refuses the rest.
     *
     * @param pluginId a plugin identifier
     * @param feature  the capability to query
     */
    public static boolean supports(String pluginId, ExternalCapability feature) {
        return features(pluginId).contains(feature);
    }

    /**
     * The YAML key of {@code feature} under {@code plugins.<id>}.
     *
     * @param feature the capability to name
     * @return its lower-case key
     */
    public static String featureKey(ExternalCapability feature) {
        return feature.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether {@code capability} can be switched on or off per plugin: every capability except
     * {@code settings} and {@code llm}.
     */
    public static boolean isSwitchable(ExternalCapability capability) {
        // LLM plugins therefore have no switchable features: set rejects them and setVerified
        // reports them as unknown plugins.
        return capability != ExternalCapability.SETTINGS && capability != ExternalCapability.LLM;
    }

    /**
     * The switchable feature named by a capability {@code key}, if any — the inverse of
     * {@link #featureKey(ExternalCapability)} restricted to switchable capabilities.
     *
     * @param key a capability key
     * @return the matching switchable capability, or {@code null} when no switchable capability carries
     *         the key
     */
    public static ExternalCapability featureOf(String key) {
        // Linear scan over the enum; comparison is exact, so a key is matched only in its
        // lower-case form.
        for (ExternalCapability capability : ExternalCapability.values()) {
            if (isSwitchable(capability) && featureKey(capability).equals(key)) {
                return capability;
            }
        }
        return null;
    }

    /**
     * The plugin identifiers offering LLM inference, derived from the {@link #FEATURES} table.
     *
     * @return the LLM plugin identifiers, in a stable order
     */
    public static List<String> llmIds() {
        return LLM_IDS;
    }

    /**
     * Whether {@code id} names an LLM plugin.
     *
     * @param id a plugin identifier
     */
    public static boolean isLlm(String id) {
        return LLM_IDS.contains(id);
    }

    /**
     * The configuration override of {@code key} for the LLM plugin {@code id}, or {@code null} when
     * none is set.
     *
     * @param id  an LLM plugin identifier (see {@link #isLlm})
     * @param key an option name of {@link LlmSettingsKeys}
     */
    public String option(String id, String key) {
        Map<String, String> options = llmOptions.get(id);
        return options == null ? null : options.get(key);
    }

    /**
     * Records {@code value} (stripped) as the configuration override of {@code key} for the LLM plugin
     * {@code id}. Blank (or {@code null}) clears the override.
     *
     * @param id    an LLM plugin identifier (see {@link #isLlm})
     * @param key   an option name of {@link LlmSettingsKeys}
     * @param value the override, or {@code null}/blank to clear it
     * @throws IllegalArgumentException when {@code id} is not an LLM plugin or {@code key} is no option
     */
    public void setOption(String id, String key, String value) {
        // Only ollama, openai, mistral and anthropic pass this check.
        if (!isLlm(id)) {
            throw new IllegalArgumentException("Plugin " + id + " has no LLM options");
        }
        if (!LlmSettingsKeys.OPTION_KEYS.contains(key)) {
            throw new IllegalArgumentException("Unknown option " + id + '.' + key);
        }
        // Clearing the last key also removes the plugin entry, so optionIds lists only plugins
        // with at least one override.
        if (value == null || value.isBlank()) {
            Map<String, String> options = llmOptions.get(id);
            if (options != null) {
                options.remove(key);
                if (options.isEmpty()) {
                    llmOptions.remove(id);
                }
            }
        } else {
            // The stored value is stripped; for example "  gpt  " is stored as "gpt".
            llmOptions.computeIfAbsent(id, plugin -> new HashMap<>()).put(key, value.strip());
        }
    }

    /**
     * All configured overrides of an LLM plugin, in the {@link LlmSettingsKeys#OPTION_KEYS} order.
     *
     * @param id an LLM plugin identifier (see {@link #isLlm}); one without overrides yields an empty map
     * @return the configured option names and their overrides, unmodifiable
     */
    public Map<String, String> options(String id) {
        Map<String, String> resolved = new LinkedHashMap<>();
        Map<String, String> options = llmOptions.get(id);
        if (options != null) {
            // Iterates the declared keys rather than the stored map, so the result has a fixed
            // order whatever order the values were set in.
            for (String key
                    : LlmSettingsKeys.OPTION_KEYS) {
                if (options.containsKey(key)) {
                    resolved.put(key, options.get(key));
                }
            }
        }
        return Collections.unmodifiableMap(resolved);
    }

    /**
     * The LLM plugin identifiers with at least one configuration override, in {@link #llmIds()} order.
     *
     * @return the configured plugin identifiers
     */
    public List<String> optionIds() {
        return LLM_IDS.stream().filter(llmOptions::containsKey).toList();
    }

    /**
     * The default enablement of {@code feature} for a plugin: false for a feature the plugin does not
     * support, {@link EnrichSettings#enabledByDefault(String)} for {@code ENRICH}, true otherwise.
     *
     * @param id      plugin identifier
     * @param feature the capability to query
     */
    public static boolean defaultEnabled(String id, ExternalCapability feature) {
        // Non-switchable or unknown combinations are always disabled, including LLM plugins.
        if (!supports(id, feature)) {
            return false;
        }

        return feature == ExternalCapability.ENRICH
                ? EnrichSettings.enabledByDefault(id)
                : true;
    }

    /**
     * The raw user decision for one feature: {@code null} when none was recorded (inherit
     * {@link #defaultEnabled(String, ExternalCapability)}), the explicit value otherwise.
     *
     * @param plugin  a plugin identifier
     * @param feature the capability to query
     */
    public Boolean explicit(String plugin, ExternalCapability feature) {
        Map<ExternalCapability, Boolean> features = explicit.get(plugin);
        return features == null ? null : features.get(feature);
    }

    /**
     * Writes an explicit user decision (the mutable counterpart of {@link #explicit}).
     *
     * @param plugin  a plugin identifier
     * @param feature the capability
     * @param enabled the decision
     * @throws IllegalArgumentException when the plugin does not support the feature
     */
    public void set(String plugin, ExternalCapability feature, boolean enabled) {
        if (!supports(plugin, feature)) {
            throw new IllegalArgumentException("Plugin " + plugin + " has no " + featureKey(feature) + " feature");
        }

        // EnumMap keeps the per-plugin switches in the enum's declaration order.
        explicit.computeIfAbsent(plugin, p -> new EnumMap<>(ExternalCapability.class)).put(feature, enabled);
    }

    /**
     * Drops an explicit decision, letting the feature inherit {@link #defaultEnabled(String, ExternalCapability)}.
     *
     * @param plugin  a plugin identifier
     * @param feature the capability to forget
     */
    public void clear(String plugin, ExternalCapability feature) {
        Map<ExternalCapability, Boolean> features = explicit.get(plugin);
        // A plugin entry left empty is kept; explicit still returns null for every feature.
        if (features != null) {
            features.remove(feature);
        }
    }

    /**
     * Whether the user confirmed the plugin's feature selection.
     *
     * @param plugin a plugin identifier
     * @return {@code true} once confirmed, {@code false} by default
     */
    public boolean featuresConfirmed(String plugin) {
        return Boolean.TRUE.equals(featuresConfirmed.get(plugin));
    }

    /**
     * Records whether the user confirmed the plugin's selection (mutable counterpart).
     *
     * @param plugin a plugin identifier
     * @param confirmed {@code true} once the user confirmed the selection
     */
    public void setFeaturesConfirmed(String plugin, boolean confirmed) {
        featuresConfirmed.put(plugin, confirmed);
    }

    /**
     * Whether the user marked this source as verified.
     *
     * @param plugin a plugin identifier
     * @return the explicit verified choice, or {@code null} when none was recorded
     */
    public Boolean verified(String plugin) {
        return verified.get(plugin);
    }

    /**
     * Records whether the user marked this source as verified (mutable counterpart).
     *
     * @param plugin   a plugin identifier
     * @param verified the choice
     * @throws IllegalArgumentException when the plugin has no switchable feature
     */
    public void setVerified(String plugin, boolean verified) {
        // Rejects unknown plugins and also LLM plugins, since neither has a switchable feature.
        if (features(plugin).isEmpty()) {
            throw new IllegalArgumentException("Unknown plugin: " + plugin);
        }

        this.verified.put(plugin, verified);
    }

    /**
     * The simultaneous track downloads for a download source as configured.
     *
     * @param plugin a plugin identifier
     * @return the configured level, or {@code null} when untouched
     */
    public Integer downloadParallelism(String plugin) {
        return downloadParallelism.get(plugin);
    }

    /**
     * Records the simultaneous track downloads for a download source (mutable counterpart).
     *
     * @param plugin      a plugin identifier
     * @param parallelism the level (&ge; 1)
     * @throws IllegalArgumentException when the plugin is not a download source, or when the level
     *                                  is below 1
     */
    public void setDownloadParallelism(String plugin, int parallelism) {
        if (!supports(plugin, ExternalCapability.DOWNLOAD)) {
            throw new IllegalArgumentException("Plugin " + plugin + " has no download feature");
        }

        // There is no upper check against MAX_DOWNLOAD_PARALLELISM here; that bound is only the
        // offered maximum.
        if (parallelism < 1) {
            throw new IllegalArgumentException("Download parallelism must be at least 1: " + parallelism);
        }

        downloadParallelism.put(plugin, parallelism);
    }

    /**
     * Removes a stored download parallelism level.
     *
     * @param plugin a plugin identifier
     */
    public void clearDownloadParallelism(String plugin) {
        downloadParallelism.remove(plugin);
    }

    /**
     * The plugins that run analysis jobs and carry an analysis parallelism setting.
     */
    private static final Set<String> ANALYSIS_PLUGINS = Set.of("essentia", "effnet");

    /**
     * The JVM-heap headroom (300 MB) kept aside before sizing analysis jobs against the heap.
     */
    public static final long ANALYSIS_HEAP_RESERVE_BYTES = 300L * 1024 * 1024;

    /**
     * Whether a plugin runs analysis jobs.
     *
     * @param plugin a plugin identifier
     */
    public static boolean analyzes(String plugin) {
        return ANALYSIS_PLUGINS.contains(plugin);
    }

    /**
     * The default simultaneous analysis jobs given the host's core count: one core fewer, at least 1.
     *
     * @param cores the number of available processors
     * @return the default, always &ge; 1
     */
    public static int defaultAnalysisParallelism(int cores) {
        // For example 8 cores give 7 jobs, and 1 or 0 cores give 1.
        return Math.max(1, cores - 1);
    }

    /**
     * The JVM heap one analysis job of {@code plugin} needs beyond
     * {@link #ANALYSIS_HEAP_RESERVE_BYTES}: 150 MB for {@code effnet}, {@code 0} (no memory bound)
     * for any other plugin.
     *
     * @param plugin a plugin identifier
     */
    public static long analysisHeapPerJobBytes(String plugin) {
        // Only effnet is memory-bound; any other plugin, essentia included, gets 0, which means no
        // heap cap.
        return "effnet".equals(plugin) ? 150L * 1024 * 1024 : 0L;
    }

    /**
     * How many concurrent jobs of {@code plugin} the heap can absorb: {@code Integer.MAX_VALUE} when
     * a job needs no extra heap, otherwise the heap beyond the reserve divided by the per-job need,
     * at least 1.
     *
     * @param plugin        a plugin identifier
     * @param maxHeapBytes  the process heap ceiling
     */
    public static int analysisMemoryCap(String plugin, long maxHeapBytes) {
        long perJob = analysisHeapPerJobBytes(plugin);
        if (perJob == 0L) {
            return Integer.MAX_VALUE;
        }

        // For example a 1 GiB heap leaves 1024 − 300 = 724 MiB, and 724 / 150 gives a cap of 4
        // jobs.
        long usable = maxHeapBytes - ANALYSIS_HEAP_RESERVE_BYTES;
        // A heap at or below the reserve still allows one job and never yields zero.
        if (usable <= 0L) {
            return 1;
        }

        long cap = usable / perJob;
        // Clamped to int range and at least 1, so the cast cannot overflow or return 0.
        return (int) Math.max(1L, Math.min(cap, Integer.MAX_VALUE));
    }

    /**
     * The highest analysis parallelism offered: the core count, clamped by
     * {@link #analysisMemoryCap}.
     *
     * @param plugin        a plugin identifier
     * @param cores         the available processors
     * @param maxHeapBytes  the process heap ceiling
     */
    public static int analysisParallelismMax(String plugin, int cores, long maxHeapBytes) {
        // For example 8 cores with effnet on a 1 GiB heap give min(8, 4) = 4; non-positive cores
        // count as 1.
        return Math.min(Math.max(1, cores), analysisMemoryCap(plugin, maxHeapBytes));
    }

    /**
     * The default analysis parallelism: cores - 1 clamped to the memory cap
     * (see {@link #analysisMemoryCap}), at least 1.
     *
     * @param plugin        a plugin identifier
     * @param cores         the available processors
     * @param maxHeapBytes  the process heap ceiling
     */
    public static int defaultAnalysisParallelism(String plugin, int cores, long maxHeapBytes) {
        // Unlike the one-argument overload, this also applies the memory cap; for example 8 cores
        // and a 1 GiB heap give min(7, 4) = 4.
        return Math.max(1, Math.min(Math.max(1, cores - 1), analysisMemoryCap(plugin, maxHeapBytes)));
    }

    /**
     * The iTunes storefront country as a two-letter upper-case code, or {@code null} when not set.
     */
    public String itunesCountry() {
        return itunesCountry;
    }

    /**
     * Blank clears the value; otherwise the country must be exactly two ASCII letters after
     * stripping and is stored upper-case, so "fr " becomes "FR".
     */
    public void setItunesCountry(String country) {
        if (country == null || country.isBlank()) {
            this.itunesCountry = null;
        } else {
            String trimmed = country.strip();
            if (!trimmed.matches("[A-Za-z]{2}")) {
                throw new IllegalArgumentException(
                        "iTunes country must be two letters, like FR or US: " + country);
            }

            this.itunesCountry = trimmed.toUpperCase(Locale.ROOT);
        }
    }

    /**
     * The effnet models directory, or {@code null} when not set.
     */
    public String effnetModelsDir() {
        return effnetModelsDir;
    }

    public void setEffnetModelsDir(String dir) {
        // Blank becomes null, so the getter never returns an empty string.
        this.effnetModelsDir = dir != null && !dir.isBlank() ? dir.strip() : null;
    }

    /**
     * The analysis jobs to run in parallel for a plugin as configured.
     *
     * @param plugin a plugin identifier
     * @return the configured level, or {@code null} when untouched
     */
    public Integer analysisParallelism(String plugin) {
        return analysisParallelism.get(plugin);
    }

    /**
     * Records the analysis jobs to run in parallel for a plugin (mutable counterpart).
     *
     * @param plugin      a plugin identifier
     * @param parallelism the level (&ge; 1)
     * @throws IllegalArgumentException when the plugin runs no analysis, or when the level is below 1
     */
    public void setAnalysisParallelism(String plugin, int parallelism) {
        if (!analyzes(plugin)) {
            throw new IllegalArgumentException("Plugin " + plugin + " has no analysis feature");
        }

        if (parallelism < 1) {
            throw new IllegalArgumentException("Analysis parallelism must be at least 1: " + parallelism);
        }

        analysisParallelism.put(plugin, parallelism);
    }

    /**
     * Removes a stored analysis parallelism level.
     *
     * @param plugin a plugin identifier
     */
    public void clearAnalysisParallelism(String plugin) {
        analysisParallelism.remove(plugin);
    }
}
