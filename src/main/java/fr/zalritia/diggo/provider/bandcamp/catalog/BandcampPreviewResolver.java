package fr.zalritia.diggo.provider.bandcamp.catalog;

import java.io.IOException;
import java.util.Optional;

/**
 * Resolves the streamable preview URL of a Bandcamp item.
 */
@FunctionalInterface
public interface BandcampPreviewResolver {

    /**
     * Resolves a preview URL.
     *
     * @param itemUrl the Bandcamp item URL (the catalog row id)
     * @return the streamable URL, or {@link Optional#empty()} when the item has no preview
     * @throws IOException the preview could not be resolved
     */
    Optional<String> resolve(String itemUrl) throws IOException;
}
