package fr.zalritia.diggo.lib.llm;

import java.util.List;
import java.util.Optional;

/**
 * complete() is the only method a provider must implement.
 */
public interface LlmProvider {

    LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools);

    /**
     * Cheap reachability check. The default does nothing; providers may override it
     * to throw {@link LlmException} on a connection, authentication or configuration failure.
     */
    default void ping() {
    }

    /**
     * Live model catalogue. Empty means "no catalogue"; the default is empty so
     * providers opt in by overriding.
     */
    default Optional<List<LlmModel>> listModels() {
        return Optional.empty();
    }
}
