/*
 * Finds LibraryProvider implementations through ServiceLoader, using the class loader that loaded
 * the interface. Every load, find and open call runs a fresh scan, which instantiates the
 * providers again.
 */
package fr.zalritia.diggo.lib.library;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

/**
 * Discovery of {@link LibraryProvider} implementations via {@link ServiceLoader}.
 */
public final class LibraryProviders {

    private LibraryProviders() {
    }

    public static List<LibraryProvider> load() {
        ServiceLoader<LibraryProvider> loader =
                ServiceLoader.load(LibraryProvider.class, LibraryProvider.class.getClassLoader());
        // The list keeps the loader's iteration order, which find depends on.
        return StreamSupport.stream(loader.spliterator(), false).toList();
    }

    public static Optional<LibraryProvider> find(String id) {
        // The first provider whose id matches wins. A null id matches nothing.
        return load().stream().filter(p -> p.id().equals(id)).findFirst();
    }

    public static TrackLibrary open(String providerId, LibraryOpenRequest request) {
        LibraryProvider provider = find(providerId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown library provider: " + providerId));
        return provider.open(request);
    }
}
