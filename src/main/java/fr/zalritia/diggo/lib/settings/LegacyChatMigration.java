package fr.zalritia.diggo.lib.settings;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Moves legacy {@code chat.} model and Ollama values onto the plugin
 * namespace, then clears them from the chat settings.
 *
 * <p>A value is written only when the plugin slot has none, unless the
 * matching legacy key was given as a {@link CliSetting}, in which case it
 * overwrites the slot.</p>
 */
final class LegacyChatMigration {

    static final String MODEL_KEY = "chat.model";
    static final String OLLAMA_BASE_URL_KEY = "chat.ollamaBaseUrl";
    static final String OLLAMA_MODEL_KEY = "chat.ollamaModel";

    private LegacyChatMigration() {
    }

    /**
     * Routes legacy {@code chat} values into {@code s.plugins} and clears them
     * from {@code s.chat}.
     */
    static void apply(final DiggoSettings s, final List<CliSetting> cli) {
        // A null CLI list means no legacy key was forced, so only empty plugin slots get filled.
        final Set<String> cliKeys = cli == null
                ? Set.of()
                : cli.stream().map(CliSetting::key).collect(Collectors.toSet());
        final ChatSettings chat = s.getChat();
        final PluginsSettings plugins = s.getPlugins();
        // Read before any clearing, since the provider decides which slot the generic model goes
        // to.
        final String active = chat.getProvider();

        putIfAllowed(plugins, "ollama", "baseUrl", chat.getOllamaBaseUrl(), cliKeys.contains(OLLAMA_BASE_URL_KEY));

        // The Ollama model always goes to the ollama slot; the generic model goes
        // to the active provider's slot when that is openai or anthropic.
        putIfAllowed(plugins, "ollama", "model", chat.getOllamaModel(), cliKeys.contains(OLLAMA_MODEL_KEY));
        if ("openai".equals(active) || "anthropic".equals(active)) {
            // For any other provider, including ollama, the generic model is dropped without being
            // migrated.
            putIfAllowed(plugins, active, "model", chat.getModel(), cliKeys.contains(MODEL_KEY));
        }

        // Consume: drop the legacy values from the chat settings.
        chat.setModel(null);
        // Values are cleared even when not written, so a second run finds nothing to migrate and
        // cannot overwrite plugin settings.
        chat.setOllamaBaseUrl(null);
        chat.setOllamaModel(null);
    }

    private static void putIfAllowed(final PluginsSettings plugins, final String id, final String key,
                                     final String value, final boolean override) {
        if (value == null || value.isBlank()) {
            return;
        }
        // Write when the slot is empty, or when overriding.
        if (override || plugins.option(id, key) == null) {
            plugins.setOption(id, key, value);
        }
    }
}
