/*
 * Finds ExternalProvider implementations through ServiceLoader, using the SPI interface's own
 * class loader, and builds a fresh list on each call.
 */
package fr.zalritia.diggo.lib.externalsource;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

/** ServiceLoader aggregator over the {@link ExternalProvider} SPI. */
public final class ExternalProviders {

    private ExternalProviders() {}

    public static List<ExternalProvider> load() {
        var loader = ServiceLoader.load(ExternalProvider.class, ExternalProvider.class.getClassLoader());
        return StreamSupport.stream(loader.spliterator(), false).toList();
    }

    /**
     * Reloads all providers and returns the first whose id equals the argument, in ServiceLoader
     * order; a null argument matches none.
     */
    public static Optional<ExternalProvider> find(String id) {
        return load().stream().filter(p -> p.id().equals(id)).findFirst();
    }
}
