package fr.zalritia.diggo.lib.externalsource;

import java.util.List;

/**
 * The plugin-agnostic vocabulary for a conversational LLM provider's
 * settings, and the dotted keys it is stored under.
 *
 * <p>It names only what is true of every provider ("an API credential",
 * "a model", "an optional base URL"). The host interpolates these into keys
 * instead of hard-coding them, so the same machinery serves any plugin
 * contributing an {@code llm} capability.</p>
 */
public final class LlmSettingsKeys {

    /** The conventional credential field for a provider's API key / Bearer token. */
    public static final String CREDENTIAL_API_KEY = "apiKey";

    /** The conventional option field for a provider's model / base URL. */
    public static final String OPTION_MODEL = "model";
    /**
     * Kept as plain strings so the host can build keys for any plugin without knowing its type.
     */
    public static final String OPTION_BASE_URL = "baseUrl";

    /**
     * The option fields surfaced in the provider's settings, in display order:
     * {@link #OPTION_MODEL} then {@link #OPTION_BASE_URL}.
     */
    public static final List<String> OPTION_KEYS = List.of(OPTION_MODEL, OPTION_BASE_URL);

    /** The flattened storage key for a credential field, e.g. {@code plugins.<id>.credentials.apiKey}. */
    public static String credentialField(String pluginId, String key) {
        // Neither argument is validated. A dot inside pluginId or key adds extra path segments; a
        // null is concatenated as the text "null".
        return "plugins." + pluginId + ".credentials." + key;
    }

    /** The flattened storage key for an option field, e.g. {@code plugins.<id>.options.model}. */
    public static String optionField(String pluginId, String key) {
        // Example: optionField("x", OPTION_MODEL) gives "plugins.x.options.model".
        return "plugins." + pluginId + ".options." + key;
    }

    private LlmSettingsKeys() {
    }
}
