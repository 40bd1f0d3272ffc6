package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.core.PluginsStartupStatus;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.wiring.LlmProviders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which Chat providers are usable at runtime, using the
 * {@link LlmProviders#available} order of the registry.
 *
 * <p>The provider's reachability is read through {@link ChatAvailabilities},
 * and each provider is {@code ping()}ed at most once per call so selection and
 * the status entry share the same result.
 */
public final class ChatStartupProbe {
    private static final Logger log = LoggerFactory.getLogger(ChatStartupProbe.class);

    private ChatStartupProbe() {
    }

    /**
     * Returns one status per provider the registry keeps, in registry order. Each provider is
     * checked at most once per call through the memo map, so selection and the reported status
     * share the same result.
     */
    public static List<PluginsStartupStatus.LlmStatus> probe(LlmProviders registry,
                                                             DiggoSettings settings,
                                                             Function<String, LlmProvider> factory,
                                                             ChatAvailabilities availabilities) {
        Map<String, ChatAvailability.Status> forced = new HashMap<>();
        // computeIfAbsent caches the first check per id; the later loop reuses it instead of
        // pinging again, and a check that fails stays cached for the whole call.
        Function<String, ChatAvailability.Status> status = id ->
                forced.computeIfAbsent(id, key ->
                        availabilities.of(key).check(() -> factory.apply(key).ping()));
        List<String> ids = registry.available(settings, id -> status.apply(id).isUp());
        List<PluginsStartupStatus.LlmStatus> statuses = new ArrayList<>();
        for (String id : ids) {
            ChatAvailability.Status result = status.apply(id);
            // A provider kept by the registry can still be down; it is logged at debug level and
            // reported as not up rather than dropped.
            if (!result.isUp()) {
                log.debug("Chat LLM {} not reachable: {}", id, result.detail());
            }
            statuses.add(new PluginsStartupStatus.LlmStatus(registry.displayName(id), result.isUp()));
        }
        return statuses;
    }
}
