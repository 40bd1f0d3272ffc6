package fr.zalritia.diggo.lib.externalsource;

import java.io.IOException;
import java.util.Optional;

/**
 * Provider-contributed resolver that mints a directly-playable URL for a
 * local catalog item id.
 */
@FunctionalInterface
@SuppressWarnings("java:S112")
public interface PreviewStreamResolver {
    /**
     * Resolve a Diggo catalog item id into a directly-playable URL (or
     * {@link Optional#empty()} if the item doesn't belong to this provider).
     *
     * @param itemId the Diggo catalog id
     */
    Optional<String> resolve(String itemId) throws IOException;
}
